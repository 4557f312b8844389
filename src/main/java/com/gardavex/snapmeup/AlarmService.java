package com.gardavex.snapmeup;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.TaskStackBuilder;

/**
 * The AlarmService class executes a long-running operation in the background. It takes the alarm
 * received in the intent to start the correct WakeUp activity
 */
public class AlarmService extends IntentService {

    // Values for the integer wakeMethod
    private static final int WAKE_METHOD_NORMAL = 1;
    private static final int WAKE_METHOD_SNAP = 2;
    /**
     * Refers to the service itself, which is a Context.
     */
    private Context mContext = this;
    private DatabaseHelper databaseHelper;
    private SettingData mSetting;

    public AlarmService() {
        super("AlarmService");
    }

    // Override the IntentService onHandleIntent to define the work of the worker thread
    @Override
    protected void onHandleIntent(Intent intent) {
        // Get the alarm from the intent extras
        AlarmRecord myAlarm = (AlarmRecord) intent.getParcelableExtra("alarm");
        // A parceled alarm has no context, so it is attached before the text getters or helper
        // calls use it.
        myAlarm.setAlarmContext(mContext);

        // Initialize the different options for the AlarmService
        databaseHelper = new DatabaseHelper(mContext);
        mSetting = databaseHelper.getSettings();
        mSetting.setSettingContext(mContext);
        boolean isNap = myAlarm.getIsNap();
        boolean repeatAlarm = mSetting.getAlarmRepeat();

        // Set the next alarm based on the alarm parameters
        if (isNap) {
            databaseHelper.deleteAlarm(myAlarm.getId());
            AlarmManagerHelper.turnOffAlarm(mContext, myAlarm);
        } else if (!repeatAlarm) {
            databaseHelper.changeAlarmState(myAlarm.getId(), false);
            AlarmManagerHelper.turnOffAlarm(mContext, myAlarm);
        } else {
            AlarmManagerHelper.turnOnAlarm(mContext, myAlarm, false);
        }

        // Choose the wake up activity depending on the wakeMethod
        int wakeMethod = myAlarm.getWakeMethod();
        Intent mIntent;
        switch (wakeMethod) {
            case WAKE_METHOD_NORMAL:
                mIntent = new Intent(mContext, NormalUp.class);
                break;
            case WAKE_METHOD_SNAP:
                mIntent = new Intent(mContext, SnapUp.class);
                break;
            // Unknown wake methods fall back to the snap screen, matching
            // AlarmRecord.getTextWakeMethod.
            default:
                mIntent = new Intent(mContext, SnapUp.class);
                break;
        }
        // All extras, including the alarm, are passed on to the wake up activity.
        mIntent.putExtras(intent);

        // Ensure that the wakeup activity gets a task stack through the back button
        TaskStackBuilder sBuilder = TaskStackBuilder.create(mContext);
        sBuilder.addNextIntentWithParentStack(mIntent);
        sBuilder.startActivities();
    }
}
