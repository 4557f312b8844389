/*
 * Robolectric tests of the alarm time rules and the pickers. They check when the next ring is set
 * for chosen days and for a snooze, how the time-left toast rounds, and whether a ring falls in
 * the next week across a month's end. They also check how 12-hour pickers read 12, how a repeat
 * button steps after a quick second press, and what the next-alarm notification says. Some checks
 * run on the classes in com.gardavex.snapmeup as well as on those in the model, helper and view
 * packages. Each test starts at TestAlarms.atNoon's clock.
 */
package com.gardavex.snapmeup;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.gardavex.snapmeup.helper.AlarmManagerHelper;
import com.gardavex.snapmeup.helper.DatabaseHelper;
import com.gardavex.snapmeup.model.AlarmRecord;
import com.gardavex.snapmeup.view.TimePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarmManager = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

    @Before
    public void setUp() {
        TestAlarms.atNoon();
    }

    @After
    public void tearDown() {
        TestAlarms.restoreZone();
    }

    @Test
    public void nextRingIsOnASelectedDayOrAfterTheSnoozeDelay() {
        AlarmRecord alarm = new AlarmRecord(context);
        alarm.setHour(12);
        alarm.setMinute(30);
        // All seven days are off, then only the day two days ahead is set. DAY_OF_WEEK runs from 1
        // for Sunday to 7, so subtracting 1 gives an index from 0 to 6.
        alarm.setDays(new boolean[7]);
        Calendar inTwoDays = Calendar.getInstance();
        inTwoDays.add(Calendar.DAY_OF_YEAR, 2);
        alarm.setDayAt(inTwoDays.get(Calendar.DAY_OF_WEEK) - 1, true);
        AlarmManagerHelper.turnOnAlarm(context, alarm, false);
        // 12:30 today is still ahead, but today is not selected, so the ring is two days on at
        // 12:30.
        assertEquals(TestAlarms.at(2, 12, 30) / 1000, alarmManager.peekNextScheduledAlarm().triggerAtTime / 1000);

        // Rang at 11:53, snoozed by 5 minutes: the next 5-minute step after now.
        AlarmRecord snoozed = new AlarmRecord(context);
        // Steps of 5 from 11:53 give 11:58, which is before 12:00:30, then 12:03, the first after
        // now.
        snoozed.setHour(11);
        snoozed.setMinute(53);
        snoozed.setSnoozeDuration(5);
        snoozed.setSnoozed(true);
        AlarmManagerHelper.turnOnAlarm(context, snoozed, false);
        assertEquals(TestAlarms.at(0, 12, 3) / 1000, alarmManager.peekNextScheduledAlarm().triggerAtTime / 1000);
    }

    @Test
    public void timeLeftIsRoundedUpToWholeMinutes() {
        // It is 12:00:30: tomorrow's 12:00 is 23h 59m 30s away, today's 13:00 59m 30s.
        AlarmManagerHelper.turnOnAlarm(context, TestAlarms.noon(context), true);
        // With true, turnOnAlarm also shows the time-left toast. 23h 59m 30s rounds up to 24
        // hours, shown as 1d 0h 0m, and 59m 30s rounds up to 1h 0m.
        assertEquals("1d 0h 0m left", toastText());
        AlarmRecord alarm = TestAlarms.noon(context);
        alarm.setHour(13);
        AlarmManagerHelper.turnOnAlarm(context, alarm, true);
        assertEquals("1h 0m left", toastText());
    }

    @Test
    public void aWeekAcrossTwoMonthsCountsOnce() {
        TestAlarms.atNoonOnAMonthsLastDay();
        AlarmRecord alarm = TestAlarms.noon(context);
        assertFalse(AlarmManagerHelper.willRingNextWeek(alarm));

        alarm.setDays(new boolean[7]);
        // Only today's weekday is selected and 12:00 has passed, so the next ring is seven days
        // away, across the month's end.
        alarm.setDayAt(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1, true);
        assertTrue(AlarmManagerHelper.willRingNextWeek(alarm));
    }

    @Test
    public void amPmPickerReadsTwelveAsNoonOrMidnight() {
        TimePicker picker = new TimePicker(context);
        picker.setTimeFormat(true, 12, 30);
        ((EditText) picker.findViewById(R.id.timepicker_hour)).setText("12");
        // In 12-hour mode a typed 12 reads as hour 12 when the picker was set to 12:30.
        assertEquals(12, picker.getHour());
        picker.setTimeFormat(true, 0, 30);
        // Set to 0:30 instead, the same picker reads hour 0, so the AM/PM half decides whether 12
        // means noon or midnight.
        assertEquals(0, picker.getHour());
    }

    @Test
    public void twelveHourCompoundPickerReadsTwelveAsNoonOrMidnight() {
        com.gardavex.snapmeup.view.CompoundTimepicker picker = new com.gardavex.snapmeup.view.CompoundTimepicker(context);
        picker.setTimeFormat(true, 12, 30);
        ((EditText) picker.findViewById(R.id.timepicker_hour)).setText("12");
        assertEquals(12, picker.getHour());
        picker.setTimeFormat(true, 0, 30);
        assertEquals(0, picker.getHour());
    }

    /** Press, let go, press again at once, then hold one repeat (110 ms): the steps made from 10. */
    private static int stepsOfAQuickSecondPress(View picker, int buttonId, int fieldId) {
        EditText field = (EditText) picker.findViewById(fieldId);
        field.setText("10");
        // The sequence is down, up, down: the first press ends before the second begins, and each
        // event is followed by an idle so its posted work runs.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN}) {
            picker.findViewById(buttonId).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Holding for 110 ms lets one repeat run. The tests expect 3 steps from 10: one for each
        // press and one for the repeat.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(110));
        return Integer.parseInt(field.getText().toString()) - 10;
    }

    @Test
    public void amPmPickerStepsOnceATickAfterAQuickSecondPress() {
        assertEquals(3, stepsOfAQuickSecondPress(new TimePicker(context), R.id.timepicker_minute_up, R.id.timepicker_minute));
    }

    @Test
    public void oldestTimepickerStepsOnceATickAfterAQuickSecondPress() {
        // The unqualified CompoundTimepicker is the one in this test's package, not
        // view.CompoundTimepicker.
        assertEquals(3, stepsOfAQuickSecondPress(new CompoundTimepicker(context), R.id.timepicker_minute_up, R.id.timepicker_minute));
    }

    @Test
    public void minutepickersStepOnceATickAfterAQuickSecondPress() {
        // Both minute pickers, the one in this package and the one in view, must give the same 3
        // steps.
        assertEquals(3, stepsOfAQuickSecondPress(new CompoundMinutepicker(context), R.id.minutepicker_minute_up, R.id.minutepicker_minute));
        assertEquals(3, stepsOfAQuickSecondPress(new com.gardavex.snapmeup.view.CompoundMinutepicker(context),
                R.id.minutepicker_minute_up, R.id.minutepicker_minute));
    }

    @Test
    public void notificationNamesTheSoonestAlarm() {
        TestAlarms.save(context, 11, 0, true);
        // At 12:00:30 the 11:00 alarm next rings tomorrow, so the 13:00 one is the soonest.
        TestAlarms.save(context, 13, 0, true);
        DatabaseHelper databaseHelper = new DatabaseHelper(context);

        AlarmManagerHelper.handleNotification(context);
        assertTrue(notificationText().startsWith("13:00 "));
        assertTrue(notificationText().endsWith(" - At 13"));

        // Turning the AM/PM setting on makes the same time read 1:00 PM.
        databaseHelper.updateSettingBooleanAtColumn(DatabaseHelper.SETTING_COLUMN_AM_PM, true);
        AlarmManagerHelper.handleNotification(context);
        assertTrue(notificationText().startsWith("1:00 PM "));

        databaseHelper.updateSettingBooleanAtColumn(DatabaseHelper.SETTING_COLUMN_NOTIFICATION, false);
        AlarmManagerHelper.handleNotification(context);
        // With the notification setting off, handleNotification leaves no notification with id 1.
        assertNull(notification());
        databaseHelper.shutDown();
    }

    @Test
    public void olderHelperRingsTodaysSundayAlarmInAWeekFromSunday() {
        // It is 12:00:30 on a Sunday, in a locale whose weeks start on Sunday.
        Locale.setDefault(Locale.US);
        // This is the number of days to move back to Sunday: on a Wednesday, 1 - 4 gives -3.
        int days = Calendar.SUNDAY - Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Shifting the zone's offset by that many days keeps the time of day but makes today a
        // Sunday. The shift is at most 6 days, 518400000 ms, which fits in an int.
        TimeZone.setDefault(new SimpleTimeZone(TimeZone.getDefault().getRawOffset() + days * 24 * 3600 * 1000, "Sunday"));
        com.gardavex.snapmeup.AlarmRecord alarm = new com.gardavex.snapmeup.AlarmRecord(context);
        alarm.setHour(13);
        alarm.setMinute(0);
        alarm.setDays(new boolean[7]);
        alarm.setSunday(true);
        alarm.setMonday(true);
        com.gardavex.snapmeup.AlarmManagerHelper.turnOnAlarm(context, alarm, false);
        // Sunday's 13:00 is still ahead of noon, so the alarm rings today rather than on Monday.
        assertEquals(TestAlarms.at(0, 13, 0) / 1000, alarmManager.peekNextScheduledAlarm().triggerAtTime / 1000);
    }

    @Test
    public void olderAlarmWithNoDefaultRingtoneGoesThroughAParcel() {
        // Robolectric's device has no default ringtone, so the new alarm's tone is null.
        com.gardavex.snapmeup.AlarmRecord alarm = new com.gardavex.snapmeup.AlarmRecord(context);
        Parcel parcel = Parcel.obtain();
        alarm.writeToParcel(parcel, 0);
        // The parcel is rewound to its start before the record is read back.
        parcel.setDataPosition(0);
        assertEquals(alarm.getName(), com.gardavex.snapmeup.AlarmRecord.CREATOR.createFromParcel(parcel).getName());
    }

    private String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textview)).getText().toString();
    }

    private Notification notification() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    private String notificationText() {
        return notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
