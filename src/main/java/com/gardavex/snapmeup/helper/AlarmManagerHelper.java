package com.gardavex.snapmeup.helper;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.gardavex.snapmeup.Home;
import com.gardavex.snapmeup.R;
import com.gardavex.snapmeup.model.AlarmRecord;
import com.gardavex.snapmeup.model.SettingData;
import com.gardavex.snapmeup.receiver.AlarmBootReceiver;
import com.gardavex.snapmeup.receiver.AlarmReceiver;

import java.util.Calendar;
import java.util.List;

/**
 * Static helpers that schedule and cancel alarms with AlarmManager, keep the boot receiver enabled
 * only while alarms are active, and keep one ongoing notification for the soonest alarm.
 */
public class AlarmManagerHelper
{
    
    /**
     * Every alarm notification uses this id, so the newest notify call replaces the previous one
     * and cancel removes it.
     */
    private static int NOTIFICATION_ID = 1;
    
    public static void turnOnAlarm(Context context, AlarmRecord alarm, boolean showToast)
    {
        // get the Alarm Manager
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        
        // get the next ringing calendar for alarm
        Calendar mCalendar = getNextRingingCalendar(alarm);
        
        // create pending intent
        PendingIntent pIntent = createPendingIntent(context, alarm);
        
        // single alarm
        setAlarm(context, alarmManager, mCalendar, pIntent);
        
        // handle the notification for the alarm
        handleNotification(context);
        
        // enable the Alarm Boot receiver
        enableAlarmBootReceiver(context, true);
        
        // resetAllAlarm passes false here, so rescheduling many alarms does not show a toast for
        // each one.
        if (showToast)
        {
            showTimeLeftToast(context, alarm, mCalendar);
        }
        
    }
    
    public static void turnOffAlarm(Context context, DatabaseHelper databaseHelper, AlarmRecord alarm)
    {
        // get the Alarm Manager
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        
        // create pending intent
        PendingIntent pIntent = createPendingIntent(context, alarm);
        
        // cancels alarm
        alarmManager.cancel(pIntent);
        
        // handle the notification for the alarm
        handleNotification(context);
        
        // get all the active alarms
        Cursor alarmCursor = databaseHelper.getAllAlarmOnCursor();
        
        // The boot receiver is turned off only when no alarm is left on, so reboots stop
        // rescheduling once nothing is active.
        if (alarmCursor == null || alarmCursor.getCount() == 0)
        {
            // disable the AlarmBootReceiver
            enableAlarmBootReceiver(context, false);
        }
        
        if (alarmCursor != null)
        {
            // The cursor is closed here because this method owns it. A null cursor counts as no
            // active alarms.
            alarmCursor.close();
        }
    }
    
    @SuppressLint("NewApi")
    private static void setAlarm(Context context, AlarmManager alarmManager, Calendar mCalendar,
            PendingIntent pIntent)
    {
        // From Lollipop on, setAlarmClock marks this as a user alarm clock and gives the system an
        // intent that opens Home. KitKat uses setExact, because plain set may be delivered late
        // from KitKat onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Intent mIntent = new Intent(context, Home.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(Home.class);
            stackBuilder.addNextIntent(mIntent);
            // Request code 0 is shared with the notification intent. Both build the same Home
            // stack, so FLAG_UPDATE_CURRENT only refreshes it.
            PendingIntent statusPIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            
            AlarmManager.AlarmClockInfo ac = new AlarmManager.AlarmClockInfo(mCalendar.getTimeInMillis(), statusPIntent);
            alarmManager.setAlarmClock(ac, pIntent);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, mCalendar.getTimeInMillis(), pIntent);
        }
        else
        {
            alarmManager.set(AlarmManager.RTC_WAKEUP, mCalendar.getTimeInMillis(), pIntent);
        }
    }
    
    public static void resetAllAlarm(Context context)
    {
        // the SQL DB
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        
        // get all the active alarms
        List<AlarmRecord> alarmList = databaseHelper.getAlarmOnList();
        
        // The database is closed before turnOnAlarm runs, because handleNotification opens its own
        // DatabaseHelper for each alarm.
        databaseHelper.shutDown();
        
        if (alarmList != null)
        {
            // set them all
            for (AlarmRecord alarm : alarmList)
            {
                turnOnAlarm(context, alarm, false);
            }
        }
        
        // handle the notification
        handleNotification(context);
    }
    
    /**
     * Create pending intent to start alarm
     * 
     * @param context
     * @param alarm
     * @return pending intent
     */
    private static PendingIntent createPendingIntent(Context context, AlarmRecord alarm)
    {
        Intent mIntent = new Intent(context, AlarmReceiver.class);
        // The "id" extra is the key that AlarmReceiver reads back.
        mIntent.putExtra("id", alarm.getId());
        
        // The alarm id is used as the request code, so each alarm gets its own PendingIntent.
        // Building it again with the same id lets turnOffAlarm cancel the matching alarm.
        return PendingIntent.getBroadcast(context, alarm.getId(), mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    /**
     * Enables or disables the AlarmBootReceiver
     * 
     * @param context
     * @param toEnable
     *            true for enable or false for disables
     */
    private static void enableAlarmBootReceiver(Context context, boolean toEnable)
    {
        // if the param is true
        if (toEnable)
        {
            ComponentName receiver = new ComponentName(context, AlarmBootReceiver.class);
            PackageManager pm = context.getPackageManager();
            pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        }
        else
        {
            ComponentName receiver = new ComponentName(context, AlarmBootReceiver.class);
            PackageManager pm = context.getPackageManager();
            pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }
    
    /**
     * Checks if the given or snoozed alarm will ring next week or not
     * (alarm.ring week of year)!=(current week of year)
     * 
     * @param alarm
     *            The calculated alarm from an AlarmRecord object
     * @return true for yes and false for no
     */
    public static boolean willRingNextWeek(AlarmRecord alarm)
    {
        boolean willRingNextWeek = false;
        int todayWeekOfYear = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
        // Only the week-of-year numbers are compared, so a week that spans two months counts once.
        int alarmWeekOfYear = getNextRingingCalendar(alarm).get(Calendar.WEEK_OF_YEAR);
        
        // if the given or snoozed alarm day is not in the same week of year
        // as today
        if (todayWeekOfYear != alarmWeekOfYear)
        {
            willRingNextWeek = true;
        }
        
        return willRingNextWeek;
    }
    
    /**
     * Return the next ringing for alarm from now, if snoozed then including
     * the snooze delay
     * 
     * @param alarm
     * @return the calendar instance
     */
    private static Calendar getNextRingingCalendar(AlarmRecord alarm)
    {
        Calendar todayCalendar = Calendar.getInstance();
        Calendar mCalendar = Calendar.getInstance();
        
        // set the calendar to the given time
        mCalendar.set(Calendar.HOUR_OF_DAY, alarm.getHour());
        mCalendar.set(Calendar.MINUTE, alarm.getMinute());
        // Seconds are cleared so the alarm fires at the start of the minute. Milliseconds keep
        // their current value.
        mCalendar.set(Calendar.SECOND, 0);
        
        // if it is snoozed now
        if (alarm.getSnoozed())
        {
            // A snooze delay that crosses midnight moves the calendar into the next day before the
            // day-of-week check runs.
            mCalendar.add(Calendar.MINUTE, alarm.getSnoozeDelay());
        }
        
        // while the calendar is not after now or is not a scheduled day of
        // the alarm
        while (!alarm.getDayAt(mCalendar.get(Calendar.DAY_OF_WEEK) - 1) || !mCalendar.after(todayCalendar))
        {
            // increase the day by one
            mCalendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        
        return mCalendar;
    }
    
    /**
     * Handles the notification for alarm, if there are no active alarms it not
     * creates a notification
     * 
     * @param context
     *            The context of the application
     */
    public static void handleNotification(Context context)
    {
        // create the database helper
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        
        // get the setting data
        SettingData mSetting = databaseHelper.getSettings();
        // The context is set before the settings object is read.
        mSetting.setContext(context);
        
        // get all the ACTIVE alarms
        List<AlarmRecord> alarmOnList = databaseHelper.getAlarmOnList();
        
        databaseHelper.shutDown();
        
        // if there are active alarms AND notification is selected for it from
        // settings
        if (alarmOnList != null && mSetting.getNotification())
        {
            // get the soonest ringing alarm
            AlarmRecord nextAlarm = alarmOnList.get(0);
            // alarmOnList is not checked for emptiness. An empty non-null list would make get(0)
            // throw.
            Calendar nextCalendar = getNextRingingCalendar(nextAlarm);
            
            for (int i = 1; i < alarmOnList.size(); i++)
            {
                Calendar positionCalendar = getNextRingingCalendar(alarmOnList.get(i));
                if (positionCalendar.before(nextCalendar))
                {
                    // if the alarm at position is sooner than soonest before
                    nextCalendar = positionCalendar;
                    nextAlarm = alarmOnList.get(i);
                }
            }
            
            // create the notification for the alarm
            createNotification(context, nextCalendar, nextAlarm, mSetting);
            
        }
        else
        // if there are no active alarms OR notification is not selected for it
        // from settings
        {
            removeNotification(context);
        }
        
    }
    
    /**
     * Create a notification with the next alarm information
     * 
     * @param context
     * @param calendar
     * @param alarm
     * @param setting
     */
    private static void createNotification(Context context, Calendar calendar, AlarmRecord alarm, SettingData setting)
    {
        // Prepare notification/action
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        
        // set the alarm context
        alarm.setContext(context);
        
        notificationBuilder.setTicker(context.getResources().getString(R.string.notif_alarm_ticket));
        notificationBuilder.setContentTitle(context.getResources().getString(R.string.notif_next_alarm));
        
        String contentText;
        
        // if 12hr system is selected
        if (setting.getAmPm())
        {
            // get AM or PM
            int amPm = calendar.get(Calendar.AM_PM);
            // Calendar.AM_PM is 0 for AM and 1 for PM.
            String amPmText = amPm == 0 ? "AM" : "PM";
            
            // Calendar.HOUR is 0 for 12 o'clock
            int hour = calendar.get(Calendar.HOUR);
            if (hour == 0)
            {
                hour = 12;
            }
            
            contentText = String.valueOf(hour) + ":"
                    + AlarmRecord.addFirstZero(calendar.get(Calendar.MINUTE)) + " " + amPmText;
        }
        else
        // if 24 hour system is selected
        {
            contentText = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)) + ":"
                    + AlarmRecord.addFirstZero(calendar.get(Calendar.MINUTE));
        }
        
        // The same day index rule applies here: Sunday is 0, so 1 is subtracted from DAY_OF_WEEK.
        contentText += " " + alarm.getTextDayAt(calendar.get(Calendar.DAY_OF_WEEK) - 1, true) + " - " + alarm.getName();
        
        notificationBuilder.setContentText(contentText);
        // A when value of 0 keeps a real timestamp from being shown as if it meant the alarm time.
        notificationBuilder.setWhen(0);
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_notif_alarm_24dp);
        notificationBuilder.setLargeIcon(((BitmapDrawable) context.getResources().getDrawable(R.mipmap.ic_launcher))
                .getBitmap());
        // The notification is ongoing, so the user cannot swipe it away. Only removeNotification
        // clears it.
        notificationBuilder.setOngoing(true);
        
        // if Lollipop
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // visibility public
            notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            
            // set as alarm instance
            notificationBuilder.setCategory(NotificationCompat.CATEGORY_ALARM);
        }
        
        // Creates an Intent for the Activity
        Intent mIntent = new Intent(context, Home.class);
        
        // TaskStackBuilder helps with cycling through activities when it's
        // accessed through the notification
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        
        // Adds the back Stack for the Intent
        stackBuilder.addParentStack(Home.class);
        
        // Adds the intent to the top of the stack
        stackBuilder.addNextIntent(mIntent);
        
        // Gets a PendingIntent containing the entire back stack
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(resultPendingIntent);
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        
        // creates the notification
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        
    }
    
    /**
     * Removes the notification
     * 
     * @param context
     */
    private static void removeNotification(Context context)
    {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }
    
    private static void showTimeLeftToast(Context context, AlarmRecord alarm, Calendar alarmCalendar)
    {
        // get system current time
        Calendar nowCalendar = Calendar.getInstance();
        
        // alarm - now
        long diff = alarmCalendar.getTimeInMillis() - nowCalendar.getTimeInMillis();
        // Rounds up to whole minutes first, because the seconds are dropped. For example, 90
        // seconds left shows as "2m".
        diff = (diff + 60 * 1000 - 1) / (60 * 1000) * (60 * 1000);
        long diffMinutes = diff / (60 * 1000) % 60;
        long diffHours = diff / (60 * 60 * 1000) % 24;
        long diffDays = diff / (24 * 60 * 60 * 1000);
        
        String toastMessage;
        
        if (diffDays == 0 && diffHours == 0) // if less than an hour is the
                                             // remaining difference
        {
            
            toastMessage = String.valueOf(diffMinutes) + "m "
                    + context.getResources().getString(R.string.general_time_left);
            
        }
        else if (diffDays == 0) // if less than a day is the remaining
                                // difference
        {
            toastMessage = String.valueOf(diffHours) + "h " + String.valueOf(diffMinutes) + "m "
                    + context.getResources().getString(R.string.general_time_left);
        }
        else
        // more than a day is left until the alarm
        {
            toastMessage = String.valueOf(diffDays) + "d " + String.valueOf(diffHours) + "h "
                    + String.valueOf(diffMinutes) + "m " + context.getResources().getString(R.string.general_time_left);
        }
        
        // get the custom toast
        Toast toast = getCustomToast(context, alarm, toastMessage);
        toast.show();
        
    }
    
    /**
     * Return the custom toast
     * 
     * @param context
     * @param alarm
     * @param message
     * @return the toast
     */
    private static Toast getCustomToast(Context context, AlarmRecord alarm, String message)
    {
        // inflate the custom toast layout
        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout is inflated with a null parent because a Toast view has no parent to attach
        // to.
        View layout = inflater.inflate(R.layout.toast_time_left, null);
        
        // get the ImageView from xml
        ImageView imageView = (ImageView) layout.findViewById(R.id.imageview);
        
        // set it's color to the alarm color
        imageView.setColorFilter(Color.parseColor(alarm.getColor()));
        
        // get the textview from xml
        TextView text = (TextView) layout.findViewById(R.id.textview);
        
        // set the text
        text.setText(message);
        
        // create the toast
        Toast toast = new Toast(context);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        
        return toast;
    }
     
}
