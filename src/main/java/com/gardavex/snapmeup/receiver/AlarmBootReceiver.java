package com.gardavex.snapmeup.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gardavex.snapmeup.helper.AlarmManagerHelper;

/**
 * Sets the active alarms again after a reboot. AlarmManagerHelper enables this receiver only
 * while some alarm is on.
 */
public class AlarmBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions delivered here are ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            AlarmManagerHelper.resetAllAlarm(context);
        }
    }
}
