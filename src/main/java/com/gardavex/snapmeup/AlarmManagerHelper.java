/*
 * Schedules, cancels and summarises the app's alarms through the system AlarmManager and an
 * ongoing notification. turnOnAlarm finds the next enabled weekday at the alarm's hour and minute
 * and books it with a PendingIntent for AlarmService. It then refreshes the notification and can
 * show a toast with the time left; turnOffAlarm cancels the same PendingIntent. resetAllAlarm runs
 * turnOnAlarm for every enabled alarm stored in the database. handleNotification rebuilds the
 * notification from the saved settings and enabled alarms, so callers must save the alarm's state
 * before calling into this class.
 */
package com.gardavex.snapmeup;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AlarmManagerHelper {

	/**
	 * Shared by the single and multiple notifications, so each posting replaces the previous one
	 * and removeNotification cancels whichever is shown.
	 */
	private static int NOTIFICATION_ID = 1;
	private static int CALENDAR_MONDAY = 1;
	private static int CALENDAR_TUESDAY = 2;
	private static int CALENDAR_WEDNESDAY = 3;
	private static int CALENDAR_THURSDAY = 4;
	private static int CALENDAR_FRIDAY = 5;
	private static int CALENDAR_SATURDAY = 6;
	private static int CALENDAR_SUNDAY = 0;
	
	/**
	 * Index 0 to 6 runs Monday to Sunday; each value is the day key passed to getDayAt, and adding
	 * 1 gives the Calendar.DAY_OF_WEEK constant, e.g. Monday 1 becomes 2 (Calendar.MONDAY) and
	 * Sunday 0 becomes 1 (Calendar.SUNDAY).
	 */
	private static int[] weekDays = {
		CALENDAR_MONDAY,
		CALENDAR_TUESDAY,
		CALENDAR_WEDNESDAY,
		CALENDAR_THURSDAY,
		CALENDAR_FRIDAY,
		CALENDAR_SATURDAY,
		CALENDAR_SUNDAY
	};
	
	public static void turnOnAlarm(Context context, AlarmRecord alarm, boolean showToast) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pIntent = createPendingIntent(context, alarm);
		Calendar mCalendar = Calendar.getInstance();
		// The week runs Monday to Sunday like the loops below, whatever the locale's first day.
		mCalendar.setFirstDayOfWeek(Calendar.MONDAY);
		// Snapshot of now, taken before the time fields are overwritten, against which every
		// candidate day is compared.
		Date todayDate = mCalendar.getTime();
		
		mCalendar.set(Calendar.HOUR_OF_DAY, alarm.getHour());
		mCalendar.set(Calendar.MINUTE, alarm.getMinute());
		mCalendar.set(Calendar.SECOND, 00);
		Date alarmDate = mCalendar.getTime();
		
		// The first loop walks the enabled days of the current week and books the first one still
		// ahead, e.g. on Wednesday at 10:00 an 11:00 alarm for Monday and Wednesday skips Monday
		// and books Wednesday 11:00 today.
		boolean laterInWeek = false;
		
		//SCHEDULE FOR LATER IN THIS WEEK. THE SOONEST 
		//DAY FROM TODAY
		for (int i = 0; i < 7; i++) {
			if(alarm.getDayAt(weekDays[i])) {
				// Moves the calendar to that day within the current Monday-to-Sunday week, keeping
				// the hour and minute already set.
				mCalendar.set(Calendar.DAY_OF_WEEK,weekDays[i]+1);
			    alarmDate = mCalendar.getTime();
			}
			
			//CHECK WETHER THIS DAY IS ENABLED AND THE DATE IS
			//AFTER NOW THEN SELECT THAT DAY
			if( alarm.getDayAt(weekDays[i]) && alarmDate.after(todayDate) ) {
				setAlarm(alarmManager, mCalendar, pIntent);
				laterInWeek = true;
				break;
			}
		}
		
		//ELSE SCHEDULE FOR NEXT WEEK
		if (laterInWeek == false) {
			// Reached when every enabled day this week is already past, so the earliest enabled
			// day is booked one week later; a 07:00 alarm for Monday and Wednesday, set on
			// Wednesday at 10:00, books next Monday 07:00. With no day enabled neither loop books
			// anything.
			for (int i = 0; i < 7; i++) {
				if(alarm.getDayAt(weekDays[i])) {
					mCalendar.set(Calendar.DAY_OF_WEEK,weekDays[i]+1);
				    alarmDate = mCalendar.getTime();
				}
				
				//CHECK WETHER THIS DAY IS ENABLED AND THE DATE IS
				//NOT AFTER NOW THEN SELECT THAT DAY
				if( alarm.getDayAt(weekDays[i]) && alarmDate.compareTo(todayDate) <= 0 ) {
					//ADD 1 WEEK 
					mCalendar.add(Calendar.WEEK_OF_YEAR, 1);
					setAlarm(alarmManager, mCalendar, pIntent);
					break;
				}
			}
		
		}
		
		// Runs whether or not a day was booked, so the notification follows the state now in the
		// database.
		handleNotification(context);
		
		if ( showToast ) {
			// mCalendar holds the booked time here; for an alarm with no enabled day the toast
			// method shows its own message instead of a time.
			showTimeDifferenceToast(context, alarm, mCalendar);
		}
	}
	
	//MAKE IT BACKWARDS COMPATIBLE
    @SuppressLint("NewApi")
	private static void setAlarm(AlarmManager alarmManager, Calendar mCalendar, PendingIntent pIntent) {
        // From KitKat on, set() may be delivered inexactly, so setExact is used there; RTC_WAKEUP
        // takes wall-clock time and wakes the device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
        	alarmManager.setExact(AlarmManager.RTC_WAKEUP, mCalendar.getTimeInMillis(), pIntent);
        }
        else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, mCalendar.getTimeInMillis(), pIntent);
        }
    }
	
	public static void turnOffAlarm(Context context, AlarmRecord alarm) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pIntent = createPendingIntent(context, alarm);
		// Finds the PendingIntent made by turnOnAlarm for the same alarm id, since extras are not
		// compared when intents are matched.
		alarmManager.cancel(pIntent);
		handleNotification(context);
	}
	
	/**
	 * Books each enabled alarm again from the current time without toasts, then refreshes the
	 * notification once more so it is updated even when the list is null.
	 */
	public static void resetAllAlarm(Context context) {
		DatabaseHelper databaseHelper = new DatabaseHelper(context);
		List<AlarmRecord> alarmList = databaseHelper.getAlarmListOn();
		
		//RESCHEDULE EVERY ENABLED ALARM FOR ITS NEXT MATCHING DAY
		if ( alarmList != null ) {
			for ( AlarmRecord alarm: alarmList ) {
				AlarmManagerHelper.turnOnAlarm(context, alarm, false);
			}
		}
		handleNotification(context);
	}
	
	private static PendingIntent createPendingIntent(Context context, AlarmRecord alarm) {
		Intent mIntent = new Intent(context, AlarmService.class);
		alarm.setAlarmContext(context);
		mIntent.putExtra("alarm", alarm);
		// The alarm id is the request code, so each alarm gets its own PendingIntent that
		// turnOffAlarm can find again; FLAG_UPDATE_CURRENT replaces the stored extra with the
		// alarm passed now.
		return PendingIntent.getService(context, alarm.getId(), mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	public static void handleNotification(Context context) {
		DatabaseHelper databaseHelper = new DatabaseHelper(context);
		SettingData mSetting = databaseHelper.getSettings();
		mSetting.setSettingContext(context);
		boolean notificationEnabled = mSetting.getNotificationEnabled();
		
		List<AlarmRecord> alarmList = databaseHelper.getAlarmListOn();
		
		// One enabled alarm shows its name, time and days; more than one shows only a count;
		// notifications turned off or a null list removes it.
		if ( alarmList != null && notificationEnabled ) {
			int numberOfAlarms = alarmList.size();
			
			if ( numberOfAlarms == 1) {
				createSingleNotification(context, alarmList.get(0));
			} else if ( numberOfAlarms > 1 ) {
				createMultipleNotification(context, alarmList);
			}
			
		} else {
			removeNotification(context);
		}
		
	}

	private static void removeNotification(Context context) {
		NotificationManager notificationManager;
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NOTIFICATION_ID);	
	}

	private static void createSingleNotification(Context context, AlarmRecord alarm) {
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
			alarm.setAlarmContext(context);
			//title
			notificationBuilder.setContentTitle(alarm.getName());
			
			//text
			notificationBuilder.setContentText(alarm.getTextTime()+ " " + alarm.getTextDays());
			
			//time
			notificationBuilder.setWhen(0);
			
			//dropdown
			notificationBuilder.setTicker(context.getResources().getString(R.string.alarm_single_notification));

			//icon
			notificationBuilder.setSmallIcon(R.drawable.ic_stat_notify_alarm);
	        // The launcher drawable must be a BitmapDrawable or this cast throws.
	        Bitmap largeIconBitmap = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.ic_launcher)).getBitmap();
			notificationBuilder.setLargeIcon(largeIconBitmap);
			
			//ongoing
			notificationBuilder.setOngoing(true);
			
			Intent mIntent = new Intent(context, Home.class);

			// Tapping the notification opens Home with its declared parent activities beneath it
			// on the back stack.
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			stackBuilder.addParentStack(Home.class);
			stackBuilder.addNextIntent(mIntent);
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
			notificationBuilder.setContentIntent(resultPendingIntent);
			
			NotificationManager notificationManager;
			notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
	}

	private static void createMultipleNotification(Context context, List<AlarmRecord> alarmList) {
		int numberOfAlarms = alarmList.size();
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);

			//title
			notificationBuilder.setContentTitle(context.getResources().getString(R.string.alarm_notification_title));
			
			//text
			notificationBuilder.setContentText(context.getResources().getString(R.string.alarm_notification_1stword) + " " + numberOfAlarms + " " 
												+ context.getResources().getString(R.string.alarm_notification_2stword));
			
			//time
			notificationBuilder.setWhen(0);
			
			//dropdown
			notificationBuilder.setTicker(context.getResources().getString(R.string.alarm_multiple_notification));

			//icon
			notificationBuilder.setSmallIcon(R.drawable.ic_stat_notify_alarm);
	        Bitmap largeIconBitmap = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.ic_launcher)).getBitmap();
			notificationBuilder.setLargeIcon(largeIconBitmap);
			
			//ongoing
			notificationBuilder.setOngoing(true);
			
			Intent mIntent = new Intent(context, Home.class);

			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			stackBuilder.addParentStack(Home.class);
			stackBuilder.addNextIntent(mIntent);
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
			// Set the intent to the NotificationBuilder
			notificationBuilder.setContentIntent(resultPendingIntent);
			
			NotificationManager notificationManager;
			notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
	}	

	
@SuppressWarnings("deprecation")
private static void showTimeDifferenceToast(Context mContext, AlarmRecord alarm, Calendar alarmCalendar) {
	Calendar nowCalendar = Calendar.getInstance();
	Date nowDate = nowCalendar.getTime();
	Date alarmDate = alarmCalendar.getTime();
	// Milliseconds until the booked time, split into whole days, leftover hours and leftover
	// minutes with seconds dropped; e.g. 93,900,000 ms gives 1 day, 26 % 24 = 2 hours and 1,565 %
	// 60 = 5 minutes.
	long diff = alarmDate.getTime() - nowDate.getTime();

	long diffMinutes = diff / (60 * 1000) % 60;
	long diffHours = diff / (60 * 60 * 1000) % 24;
	long diffDays = diff / (24 * 60 * 60 * 1000);
	
	//IF THE DAYS COLUMN DOEN'T EQUAL TO ALL FASLE
	if ( !AlarmRecord.areAllFalse(alarm.getDays()) ) {
		//IF THE DAY IS TODAY BUT TIME IS ZERO
		if (diffDays == 0 && diffHours == 0 && diffMinutes == 0) {
			// Under one minute remains, because the division above drops the seconds.
			Toast.makeText(mContext, mContext.getResources().getString(R.string.toast_time_left_zero), Toast.LENGTH_SHORT).show();
		//IF THE DAY IS TODAY AND HAS MINUTES ONLY	
		}else if (diffDays == 0 && diffHours == 0 ){
			Toast.makeText(mContext, 
			mContext.getResources().getString(R.string.toast_time_left_1) + " " + diffMinutes + " " +
			mContext.getResources().getString(R.string.minutes) + " " +
			mContext.getResources().getString(R.string.toast_time_left_2),
			Toast.LENGTH_SHORT)
			.show();
		//IF THE DAY IS TODAY AND HAS HOURS AND MINUTES	
		}else if (diffDays == 0 ){
			Toast.makeText(mContext, 
					mContext.getResources().getString(R.string.toast_time_left_1) + " " + diffHours + " " + mContext.getResources().getString(R.string.hours) + " " +
					mContext.getResources().getString(R.string.and) + " " +
					diffMinutes + " " + mContext.getResources().getString(R.string.minutes) + " " +
							mContext.getResources().getString(R.string.toast_time_left_2),
					Toast.LENGTH_SHORT)
					.show();
		//REGULAR DAYS, HOUR AND MINUTE	
		} else {
			Toast.makeText(mContext, 
					mContext.getResources().getString(R.string.toast_time_left_1) + " " + diffDays + " " + mContext.getResources().getString(R.string.days) + ", " +
					diffHours + " " + mContext.getResources().getString(R.string.hours) + " " +
					mContext.getResources().getString(R.string.and) + " " +
					diffMinutes + " " + mContext.getResources().getString(R.string.minutes) + " " +
							mContext.getResources().getString(R.string.toast_time_left_2),
					Toast.LENGTH_SHORT)
					.show();
		}
	} else if (AlarmRecord.areAllFalse(alarm.getDays()) ){
		// No day is enabled, so turnOnAlarm booked nothing and this message replaces the time
		// left.
		Toast.makeText(mContext, mContext.getResources().getString(R.string.toast_time_left_negative), Toast.LENGTH_SHORT).show();
	}

}
}
