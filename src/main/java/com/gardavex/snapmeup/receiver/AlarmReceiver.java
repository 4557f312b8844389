package com.gardavex.snapmeup.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.gardavex.snapmeup.WakeUp;

/**
 * Receives the alarm broadcast armed by AlarmManagerHelper and starts WakeUp for the alarm id.
 * WakeUp takes its own wake lock and then releases the one taken here.
 */
public class AlarmReceiver extends WakefulBroadcastReceiver {

    private static final String PASS_WAKELOCK_TAG = "SnapMeUp:AlarmReceiver";
    // The timeout frees the lock even if WakeUp never starts
    private static final long PASS_WAKELOCK_TIMEOUT = 60 * 1000;

    /**
     * One lock is shared by all alarms. Wake locks count references by default, so each broadcast
     * adds one hold, freed by WakeUp or by the timeout.
     */
    private static PowerManager.WakeLock passWakeLock = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Taken before WakeUp starts, so the device stays awake until WakeUp holds its own lock.
        acquirePassWakelock(context);

        Intent mIntent = new Intent(context, WakeUp.class);
        // With no "id" extra, 1 is passed on.
        mIntent.putExtra("id", intent.getIntExtra("id", 1));
        // A receiver's context has no task, so starting an activity from it needs this flag.
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(mIntent);
    }

    private static synchronized void acquirePassWakelock(Context context) {
        if (passWakeLock == null) {
            // The application context is used, so the static lock keeps no receiver context alive.
            PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            passWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, PASS_WAKELOCK_TAG);
        }
        passWakeLock.acquire(PASS_WAKELOCK_TIMEOUT);
    }

    public static synchronized void releasePassWakelock() {
        // isHeld guards the release: once the timeout has freed the lock, release() would throw.
        if (passWakeLock != null && passWakeLock.isHeld()) {
            passWakeLock.release();
        }
    }
}
