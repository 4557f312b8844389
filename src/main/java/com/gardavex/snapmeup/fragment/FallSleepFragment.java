/*
 * Plays a looping sleep tone on the music stream while a rotating image spins, and closes the host
 * activity after a fixed time. The tone URI and the title view come from the host activity, which
 * must be a HelpSleep. Creating the view sets up the UI, then takes a partial wake lock, then
 * starts playback, then schedules the close. onDestroy undoes this in reverse: it stops the player
 * and then releases the wake lock.
 */
package com.gardavex.snapmeup.fragment;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardavex.snapmeup.HelpSleep;
import com.gardavex.snapmeup.R;
import com.gardavex.snapmeup.util.AnimationUtil;

import java.io.IOException;

public class FallSleepFragment extends Fragment {
	/**
	 * 1000 ms × 60 × 15 = 900,000 ms, which is 15 minutes. It is both the delay before the
	 * activity is finished and the wake lock's timeout, so the lock lapses by itself even if it is
	 * never released.
	 */
	private static final long CLOSE_TIMEOUT = 1000 * 60 * 15;
	private static final String MUSIC_WAKELOCK_TAG = "MusicWakelock";
	
	private View inflatedView;
	private Context mContext;
	private MediaPlayer mediaPlayer;
	private PowerManager.WakeLock wakeLock;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Must be inflated before initialize, because findAndStartRotate looks up its view inside
		// inflatedView.
		inflatedView = inflater.inflate(R.layout.fragment_sleep_fall, container, false);
		mContext = getActivity();
		initialize();
		// The partial wake lock keeps the CPU running, so playback continues after the screen
		// turns off.
		acquireWakelock();
		startPlaying();
		startTimeout();
		return inflatedView;
	}
	
	@Override
	public void onDestroy() {
		stopPlaying();
		releaseWakelock();
		super.onDestroy();
	}

	private void initialize() {
		cleanToolbar();
		findAndStartRotate();
	}
	
	private void cleanToolbar(){
		// INVISIBLE hides the title but keeps its layout space, so the toolbar does not reflow.
		getTitleTextView().setVisibility(View.INVISIBLE);
	}

	private void findAndStartRotate() {
		ImageView rotateView = (ImageView) inflatedView.findViewById(R.id.imageview_rotate);
		AnimationUtil.loopRotate(rotateView, AnimationUtil.DURATION_ULTRA_LONG, AnimationUtil.LINEAR_OUT_SLOW_IN_INTERPOLATOR);
	}
	
	private void startTimeout(){
		// onCreateView runs on the main thread, so this Handler binds to the main looper and the
		// runnable runs there.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// the fragment may already be detached when the timeout fires
				if (getActivity() != null) {
					getActivity().finish();
				}
			}
		}, CLOSE_TIMEOUT);
	}

	private void startPlaying() {
		mediaPlayer = new MediaPlayer();
		// Looping and the stream type are set before the synchronous prepare, then playback
		// starts. An IOException from the data source or from prepare leaves the player silent.
		try {
			mediaPlayer.setDataSource(mContext, getToneUri());
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setLooping(true);
			mediaPlayer.prepare();
			mediaPlayer.start();
	    } catch(IOException e) {/*do nothing here*/}	
    }
	
	private void stopPlaying() {
		// The null check makes repeat calls harmless, and clearing the reference keeps a released
		// player from being reused.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
	        mediaPlayer.release();
	        mediaPlayer = null;
		}
	}
	
	public synchronized void acquireWakelock() {
		// The lock is created lazily on first use and reused after that.
		if (wakeLock == null) {
			PowerManager powerManager = (PowerManager) mContext.getSystemService( Context.POWER_SERVICE );
			wakeLock = powerManager.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, MUSIC_WAKELOCK_TAG );
		}
		// The isHeld check avoids a second acquire. Wake locks are reference-counted by default,
		// so a second acquire would need a second release.
		if (!wakeLock.isHeld()) wakeLock.acquire(CLOSE_TIMEOUT);
    }
	
	public void releaseWakelock() {
		// If the 15-minute timeout has already expired, the lock is no longer held and this block
		// is skipped.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
        }
    }
	
	private Uri getToneUri() {
		// The cast throws ClassCastException if the host is not a HelpSleep.
		return ((HelpSleep) getActivity()).toneUri;
	}
	
	private TextView getTitleTextView(){
		return ((HelpSleep) getActivity()).titleTextView;
	}
}
