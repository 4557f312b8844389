/*
 * Runs a timed fall-asleep session for one activity. startFallHelper keeps the screen on and holds
 * a partial wake lock, schedules the activity to finish after the record's duration, shows a
 * dialog that closes itself, and starts looping the relaxing tone at half media volume.
 * fillFallHelper must come first, because the timeout, the wake lock and the tone all read
 * sleepyRecord. setCallListener is optional and ends the session when a call rings or is answered.
 * releaseWakelock and stopMediaplayer undo the holds and restore the media volume saved when the
 * tone started.
 */
package com.gardavex.snapmeup.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.view.WindowManager;

import com.gardavex.snapmeup.R;
import com.gardavex.snapmeup.model.SleepyRecord;

public class FallHelper {
	/**
	 * Milliseconds the intro dialog stays up before dialogRUN dismisses it.
	 */
	public static final int DIALOG_TIMEOUT = 3000;
	
	private static final String WAKELOCK_TAG = "DownWakelock";
	private SleepyRecord sleepyRecord;
	private Activity mActivity;
	private Context mContext;
	private PowerManager.WakeLock mWakelock;
	private int originalVolumeAudioReset;
	private AudioManager mAudioManager;
	private MediaPlayer mMediaplayer;
	private TelephonyManager telephonyManager;
	private Dialog mDialog;

	public FallHelper(Activity activity) {
		mActivity = activity;
		mContext = activity;
	}
	
	public void fillFallHelper(SleepyRecord sleepy) {
		sleepyRecord = sleepy;
	}

	public void startFallHelper() {
		acquireWakelock();
		startTimeout();
		displayDialog();
		prepareMediaplayer();
	}

	public void setCallListener() {
		telephonyManager = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(callStateLST, PhoneStateListener.LISTEN_CALL_STATE);
	}

	public void startTimeout() {
		// Duration is in minutes, so the default of 10 gives 10 * 60000 = 600000 ms. new Handler()
		// binds to the calling thread's looper, so call this on a thread that has one, such as the
		// UI thread.
		new Handler().postDelayed(outOfTimeRUN, sleepyRecord.getSleepyDuration() * 60000);
	}

	public void setWindowFlag() {
		mActivity.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	public void clearWindowFlag() {
		mActivity.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	public void acquireWakelock() {
		setWindowFlag();
		
		PowerManager powermanager = (PowerManager) mContext
				.getSystemService(Context.POWER_SERVICE);

		// The lock is created once and reused on later calls, so release and re-acquire act on the
		// same object.
		if (mWakelock == null) {
			mWakelock = powermanager.newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_TAG);
		}

		if (!mWakelock.isHeld()) {
			// The timeout equals the session length, so the lock lapses on its own even if
			// releaseWakelock is never called. The isHeld check keeps a second start from
			// acquiring it twice.
			mWakelock.acquire(sleepyRecord.getSleepyDuration() * 60000);
		}
	}
	
	/**
	 * Ends the session's holds: the wake lock, the screen flag and the call listener, if it was set.
	 */
	public void releaseWakelock() {
		if (mWakelock != null && mWakelock.isHeld()) {
			mWakelock.release();
		}
		clearWindowFlag();
		if (telephonyManager != null) {
			telephonyManager.listen(callStateLST, PhoneStateListener.LISTEN_NONE);
		}
	}
	
	public void prepareMediaplayer() {
		
		// getRelaxingTone yields the "no_tone" Uri when the stored tone fails validation; then no
		// player or audio manager is created, and stopMediaplayer does nothing.
		if(!sleepyRecord.getRelaxingTone().equals(Uri.parse("no_tone"))) {
			mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
			// Saved before the volume is changed below so that stopMediaplayer can put it back.
			originalVolumeAudioReset = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);		
	
			mMediaplayer = new MediaPlayer();
	
			try {
				mMediaplayer.setDataSource(mContext, sleepyRecord.getRelaxingTone());
				mMediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mMediaplayer.setLooping(true);
	
				// play at half of the maximum media volume
				int meanVolume = mAudioManager
						.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				// For example, a maximum of 15 gives 7.5, which the cast truncates to 7.
				meanVolume = (int) (meanVolume / 2.0);
	
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						meanVolume, 0);
	
				mMediaplayer
						.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
	
							public void onPrepared(MediaPlayer mp) {
								mp.start();
							}
						});
				// Preparation runs asynchronously and the listener above starts playback once it
				// is ready, so this call does not block the caller.
				mMediaplayer.prepareAsync();
			} catch (Exception exc) {
	
			}
		}
	}
	
	public void stopMediaplayer() {
		if (mMediaplayer != null) {
		    mMediaplayer.stop(); 
		    mMediaplayer.release();
		    mMediaplayer = null;
		    
		    // Restores the level read in prepareMediaplayer; this runs only when a player was
		    // created, so mAudioManager is set.
		    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolumeAudioReset, 0);
		}
	}
	
	private void displayDialog() {
		mDialog = new Dialog(mContext);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        mDialog.setContentView(R.layout.dialog_fall_asleep);
        mDialog.show();
        new Handler().postDelayed(dialogRUN, DIALOG_TIMEOUT);
	}
	
	private Runnable outOfTimeRUN = new Runnable() {
		public void run() {
			mActivity.finish();
		}
	};
	
	private Runnable dialogRUN = new Runnable() {
		public void run() {
			// A run that comes after the dialog is already gone does nothing, because of these
			// checks.
			if(mDialog != null) {
				if(mDialog.isShowing()) {
					mDialog.dismiss();
				}
			}
		}
	};
	
	private PhoneStateListener callStateLST = new PhoneStateListener() {
		
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Ringing or an answered call ends the session; the idle state is ignored.
			if(state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK) {
				mActivity.finish();
			}
		}
		
	};
}
