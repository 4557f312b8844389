/*
 * Handles one alarm firing. It reads the settings and the AlarmRecord from the intent's
 * "alarmBundle", reschedules or turns off the alarm, forces the normal ringer mode, and then
 * launches the wake-up screen. A static partial "backup" wake lock covers all of onHandleIntent. A
 * second static lock with a 60-second timeout is taken just before the activities start, and the
 * static releasePassWakelock lets other code drop it. Because both locks are static, every
 * instance of the service shares them.
 */
package com.gardavex.snapmeup.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.support.v4.app.TaskStackBuilder;

import com.gardavex.snapmeup.NormalUp;
import com.gardavex.snapmeup.SnapUp;
import com.gardavex.snapmeup.VideoUp;
import com.gardavex.snapmeup.WriteDream;
import com.gardavex.snapmeup.helper.AlarmManagerHelper;
import com.gardavex.snapmeup.helper.DatabaseHelper;
import com.gardavex.snapmeup.model.AlarmRecord;
import com.gardavex.snapmeup.model.SettingData;
import com.gardavex.snapmeup.receiver.AlarmReceiver;

public class AlarmService extends IntentService {
	private DatabaseHelper databaseHelper;
	private SettingData mSetting;

	private TaskStackBuilder sBuilder;
	
	private AlarmRecord myAlarm;
	private Context mContext = this;
	private Bundle alarmBundle;
	
	/**
	 * Static so that every instance shares the same lock objects, and so that releasePassWakelock
	 * can reach passWakeLock without a service instance.
	 */
	private static WakeLock backupWakeLock = null;
	private static WakeLock passWakeLock = null;

	private static final String BACKUP_WAKELOCK_TAG = "BackupWakelock";
	private static final String PASS_WAKELOCK_TAG = "PassWakelock";

	public AlarmService() {
		super("AlarmService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {	
		// Taken before any database or scheduling work so the device stays awake through it. It is
		// released at the end of this method and again in onDestroy, where the isHeld check makes
		// the second release a no-op.
		acquireBackupWakelock();
		
		databaseHelper = new DatabaseHelper(mContext);	
		
		mSetting = databaseHelper.getSettings();
		mSetting.setContext(mContext);

		alarmBundle = intent.getBundleExtra("alarmBundle");
		myAlarm = alarmBundle.getParcelable("alarm");
		myAlarm.setContext(mContext);
		
		scheduleAlarmFuture();
		checkAndChangeRingerMode();
		startWakefulActivity();
		
		releaseBackupWakelock();
		
		// Called last, so everything above has finished before the receiver side is told this
		// intent is done.
		AlarmReceiver.completeWakefulIntent(intent);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		releaseBackupWakelock();
	}
	
	private void checkAndChangeRingerMode() {
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if(am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		}
	}
	
	private void scheduleAlarmFuture() {		
		// When repeat is off, the alarm is marked off in the database and cancelled. Otherwise it
		// is scheduled again.
		if(!mSetting.getAlarmRepeat()) {
			databaseHelper.updateAlarmState(myAlarm.getId(), false);			
			AlarmManagerHelper.turnOffAlarm(mContext, databaseHelper, myAlarm);
		} else {
			AlarmManagerHelper.turnOnAlarm(mContext, myAlarm, false);
		}
	}
	
	private void buildWakeIntent() {
		sBuilder = TaskStackBuilder.create(mContext);
		Intent wakeIntent;
	
		// pick the wake-up screen for the alarm's wake method
		switch(myAlarm.getWakeMethod()) {
			case 1:
				wakeIntent = new Intent(mContext, NormalUp.class);
			break;
			case 2:
				wakeIntent = new Intent(mContext, SnapUp.class);
			break;
			case 3:
				wakeIntent = new Intent(mContext, VideoUp.class);
			break;
			default:
				wakeIntent = new Intent(mContext, SnapUp.class);
		}
		
		// The whole bundle is forwarded so that the wake-up screen can read the same alarm.
		wakeIntent.putExtra("alarmBundle", alarmBundle);
		
		// With auto dream on, WriteDream goes below the wake-up screen on the stack, so it appears
		// once the wake-up screen closes.
		if(mSetting.getAutoDream()) {
			Intent dreamIntent = new Intent(mContext, WriteDream.class);

			sBuilder.addNextIntentWithParentStack(dreamIntent);
			sBuilder.addNextIntent(wakeIntent);
		} else {
			sBuilder.addNextIntentWithParentStack(wakeIntent);
		}
	}

	private synchronized void startWakefulActivity() {	
		buildWakeIntent();
		// Acquired before the activities start so the device stays awake while they come up. The
		// 60000 ms timeout frees the lock even if releasePassWakelock is never called.
		acquirePassWakelock();	
		sBuilder.startActivities();
	}
	
	private void acquireBackupWakelock() {
		PowerManager powermanager = (PowerManager) mContext
				.getSystemService(Context.POWER_SERVICE);

		if (backupWakeLock == null) {
			backupWakeLock = powermanager.newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK, BACKUP_WAKELOCK_TAG);
		}

		if (!backupWakeLock.isHeld()) {
			backupWakeLock.acquire();
		}
	}
	
	public void releaseBackupWakelock() {
		if (backupWakeLock != null) {
			if (backupWakeLock.isHeld()) {
				backupWakeLock.release();
			}
		}
	}
	
	private void acquirePassWakelock() {
		PowerManager powermanager = (PowerManager) mContext
				.getSystemService(Context.POWER_SERVICE);

		if (passWakeLock == null) {
			passWakeLock = powermanager.newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK, PASS_WAKELOCK_TAG);
		}

		if (!passWakeLock.isHeld()) {
			passWakeLock.acquire(60000);
		}
	}
	
	public static void releasePassWakelock() {
		if (passWakeLock != null) {
			if (passWakeLock.isHeld()) {
				passWakeLock.release();
			}
		}
	}
}
