/*
 * Shows the file produced by a tutorial session, either a video or an image, with share and done
 * buttons. The path is read from the host Tutorial activity's resultPath.
 * BitmapWorkerTask.isFileMp4 decides whether the file is looped in a VideoView or loaded into an
 * ImageView. The same test later picks the MIME type and chooser title when sharing. The share
 * button sends the file and a caption through an ACTION_SEND chooser, and the done button detaches
 * both listeners and finishes the activity.
 */
package com.gardavex.snapmeup.fragment;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.VideoView;

import com.gardavex.snapmeup.R;
import com.gardavex.snapmeup.Tutorial;
import com.gardavex.snapmeup.task.BitmapWorkerTask;

import java.io.File;

public class ResultTutorialFragment extends Fragment {
	private View inflatedView;
	private Context mContext;
	private ImageButton shareButton;
	private ImageButton doneButton;
	/**
	 * Assigned once in findAndFillResultView. The share listener reads it at click time, so the
	 * path must be set before any click.
	 */
	private String resultFilePath;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inflatedView = inflater.inflate(R.layout.fragment_tutorial_result, container, false);
		mContext = getActivity();
		initialize();
		return inflatedView;
	}
	
	private void initialize(){
		findAndFillResultView();
		findAndSetActionButton();
	}
	
	private void findAndFillResultView(){
		resultFilePath = ((Tutorial) getActivity()).resultPath;
		// Only one of the two views is made visible for a given path, depending on the mp4 test.
		if (BitmapWorkerTask.isFileMp4(resultFilePath)) {
			VideoView videoView = (VideoView) inflatedView.findViewById(R.id.videoview);
			videoView.setVisibility(View.VISIBLE);
			videoView.setVideoPath(resultFilePath);
			// Looping can only be set on the MediaPlayer the VideoView creates internally, which
			// is first available in onPrepared.
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.setLooping(true);
				}
			});
			// Any exception from start is swallowed, which leaves the view without playback
			// instead of crashing the screen.
			try{videoView.start();} catch (Exception e){/*do nothing here*/}
		} else {
			ImageView imageView = (ImageView) inflatedView.findViewById(R.id.imageview);
			imageView.setVisibility(View.VISIBLE);
			// The bitmap is loaded through BitmapWorkerTask with the normal bitmap type into the
			// now-visible ImageView.
			BitmapWorkerTask.loadBitmap(getActivity(), imageView, BitmapWorkerTask.BITMAP_TYPE_NORMAL, resultFilePath);
		}
	}
	
	private void findAndSetActionButton(){
		shareButton = (ImageButton) inflatedView.findViewById(R.id.button_share);
		doneButton = (ImageButton) inflatedView.findViewById(R.id.button_done);
		shareButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The caption has the form "<activity_tutorial> - <share_made_with>
				// <share_hashtag>", built from three string resources.
				String shareText = mContext.getResources().getString(R.string.activity_tutorial)+" - " + mContext.getResources().getString(R.string.share_made_with)+" "+mContext.getResources().getString(R.string.share_hashtag);
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				File media = new File(resultFilePath);
				// Uri.fromFile gives a file-scheme URI for the result path, which is attached as
				// the stream extra.
				Uri uri = Uri.fromFile(media);
				shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				
				if (BitmapWorkerTask.isFileMp4(resultFilePath)) {
					shareIntent.setType("video/*");
					mContext.startActivity(Intent.createChooser(shareIntent, mContext.getResources().getString(R.string.share_video)));
				} else {
					shareIntent.setType("image/*");
					mContext.startActivity(Intent.createChooser(shareIntent, mContext.getResources().getString(R.string.share_snap)));
				}
			}
		});
		
		doneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Both listeners are cleared before finishing, so further taps during the finish
				// do nothing.
				shareButton.setOnClickListener(null);
				doneButton.setOnClickListener(null);
				getActivity().finish();
			}
		});
	}
}
