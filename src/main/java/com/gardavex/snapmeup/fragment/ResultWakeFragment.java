/*
 * Shows the snap or video taken when a wake-up alarm was dismissed, and lets the user share it or
 * move on. The host must be a WakeUp activity. It supplies the result path through wakeHelper, the
 * alarm, settings, purchase data and the snooze flag, and this fragment registers itself as the
 * activity's currentFragment. An interstitial ad starts loading on creation. A share tap shows the
 * ad if it has loaded and shares once the ad is closed; otherwise it shares at once. Done either
 * finishes the activity or, when the alarm has a thing to remember, asks WakeUp to go to that
 * screen.
 */
package com.gardavex.snapmeup.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.gardavex.snapmeup.R;
import com.gardavex.snapmeup.WakeUp;
import com.gardavex.snapmeup.helper.WakeHelper;
import com.gardavex.snapmeup.model.AlarmRecord;
import com.gardavex.snapmeup.model.PurchaseData;
import com.gardavex.snapmeup.model.SettingData;
import com.gardavex.snapmeup.task.BitmapWorkerTask;
import com.gardavex.snapmeup.util.Util;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;

public class ResultWakeFragment extends Fragment {
	private View inflatedView;
	private Context mContext;
	private ImageButton shareButton;
	private ImageButton doneButton;
	private String resultFilePath;
	private InterstitialAd mInterstitialAd;
	/**
	 * Sharing resumes from here after the interstitial is dismissed. The ad is only ever shown
	 * from the share button, so closing it always leads to a share.
	 */
	private AdListener interAdLST = new AdListener() {
		@Override
		public void onAdClosed() {
			shareSnap();
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inflatedView = inflater.inflate(R.layout.fragment_wake_result, container, false);
		mContext = getActivity();
		// The ad object is created before it is handed to Util.loadInterAdvertise, together with
		// this listener and the premium flag from the purchase data.
		mInterstitialAd = new InterstitialAd(mContext);
		Util.loadInterAdvertise(mContext, getResources().getString(R.string.wakeup_interstitial_ad_unit_id), mInterstitialAd, interAdLST, getPurchase().getPremium());
		((WakeUp) getActivity()).currentFragment = this;
		// findAndSetActionButton must run before findAndColorLayout. The latter applies a color
		// filter to shareButton and doneButton, which would still be null otherwise.
		initialize();
		return inflatedView;
	}
	
	private void initialize(){
		findAndFillResultView();
		findAndSetActionButton();
		findAndColorLayout();
	}
	
	private void findAndFillResultView(){
		// The path comes from the activity's WakeHelper. The display logic below matches the
		// tutorial result screen: looping video for mp4, otherwise a bitmap.
		resultFilePath = getWakeHelper().getResultPath();
		if (BitmapWorkerTask.isFileMp4(resultFilePath)) {
			VideoView videoView = (VideoView) inflatedView.findViewById(R.id.videoview);
			videoView.setVisibility(View.VISIBLE);
			videoView.setVideoPath(resultFilePath);
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.setLooping(true);
				}
			});
			try{videoView.start();} catch (Exception e){/*do nothing here*/}
		} else {
			ImageView imageView = (ImageView) inflatedView.findViewById(R.id.imageview);
			imageView.setVisibility(View.VISIBLE);
			BitmapWorkerTask.loadBitmap(getActivity(), imageView, BitmapWorkerTask.BITMAP_TYPE_NORMAL, resultFilePath);
		}
	}
	
	private void findAndSetActionButton(){
		shareButton = (ImageButton) inflatedView.findViewById(R.id.button_share);
		doneButton = (ImageButton) inflatedView.findViewById(R.id.button_done);
		shareButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shareOrInterstitial();
			}
		});
		
		doneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shareButton.setOnClickListener(null);
				doneButton.setOnClickListener(null);
				// If the alarm's thing to remember is empty the activity simply finishes;
				// otherwise WakeUp switches to its thing-to-remember fragment.
				if (getAlarm().getThingRemember().isEmpty()){
					getActivity().finish();
				} else {
					((WakeUp) getActivity()).goToThingWakeFragment();
				}
			}
		});
	}
	
	private void findAndColorLayout(){
		LinearLayout buttonLayout = (LinearLayout) inflatedView.findViewById(R.id.button_layout);
		// The alarm's color string is parsed three times, for the button bar and both icons.
		// Color.parseColor throws IllegalArgumentException on a string it cannot parse.
		buttonLayout.setBackgroundColor(Color.parseColor(getAlarm().getColor()));
		shareButton.setColorFilter(Color.parseColor(getAlarm().getColor()));
		doneButton.setColorFilter(Color.parseColor(getAlarm().getColor()));
	}
	
	private void shareOrInterstitial(){
		// If the ad is missing or not loaded yet, sharing happens immediately, so a share never
		// waits on the ad.
		if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
			mInterstitialAd.show();
		} else {
			shareSnap();
		}
	}
	
	private void shareSnap(){
		String shareText;
		// For a snoozed alarm, the shown time comes from the AlarmRecord returned by
		// getAlarmWithTimeDelayed(alarm, true) rather than from the alarm itself. Either way the
		// text reads "<time> <alarm name> - <share_made_with> <share_hashtag>".
		if (wasAlarmSnoozed()){
			shareText = AlarmRecord.getAlarmWithTimeDelayed(getAlarm(), true).getTextTime(getSetting())+" "+getAlarm().getName()+" - "+mContext.getResources().getString(R.string.share_made_with)+" "+mContext.getResources().getString(R.string.share_hashtag);
		} else {
			shareText = getAlarm().getTextTime(getSetting())+" "+getAlarm().getName()+" - "+mContext.getResources().getString(R.string.share_made_with)+" "+mContext.getResources().getString(R.string.share_hashtag);
		}
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		File media = new File(resultFilePath);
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
	
	private WakeHelper getWakeHelper(){
		// Each accessor reads the activity's field at call time, so it reflects the current state.
		// Calling one while detached gets a null activity and throws NullPointerException.
		return ((WakeUp) getActivity()).wakeHelper;
	}
	
	private AlarmRecord getAlarm(){
		return ((WakeUp) getActivity()).myAlarm;
	}
	
	private SettingData getSetting(){
		return ((WakeUp) getActivity()).mSetting;
	}
	
	private PurchaseData getPurchase(){
		return ((WakeUp) getActivity()).mPurchase;
	}
	
	private boolean wasAlarmSnoozed(){
		return ((WakeUp) getActivity()).wasAlarmSnoozed;
	}
}
