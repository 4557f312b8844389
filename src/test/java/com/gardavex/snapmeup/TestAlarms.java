package com.gardavex.snapmeup;

import android.content.Context;

import com.gardavex.snapmeup.helper.DatabaseHelper;
import com.gardavex.snapmeup.model.AlarmRecord;

import java.util.Calendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** Test data: alarms saved as CreateAlarm saves them, and a local clock set near noon. */
final class TestAlarms {

    /**
     * Recorded by atNoon: call restoreZone before atNoon is called again, or the fake zone is
     * recorded as the real one.
     */
    private static TimeZone realZone;
    private static Locale realLocale;

    /**
     * Picks a time zone where it is now 12:00:30, so the times of the tests (a few minutes or
     * hours from noon) stay on today whenever the tests run.
     */
    static void atNoon() {
        realZone = TimeZone.getDefault();
        realLocale = Locale.getDefault();
        long day = 24 * 3600 * 1000L;
        // Truncated to whole seconds, so local time is exactly 12:00:30.
        long now = System.currentTimeMillis() / 1000 * 1000;
        // Target time of day minus the current UTC time of day, kept in 0..day. At 18:00:00 UTC:
        // (43230000 - 64800000 + 86400000) % day = 64830000 ms, 18h00m30s.
        long offset = ((12 * 3600 + 30) * 1000L - now % day + day) % day;
        // Folded to -12h..+12h: the 18h00m30s above becomes -5h59m30s, and 18:00:00 - 5:59:30 =
        // 12:00:30. The zone has no daylight saving.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "Noon"));
    }

    /**
     * Moves the clock set by atNoon to the nearest last day of a month, with weeks starting on a
     * day that keeps the next day, the 1st, in the same week.
     */
    static void atNoonOnAMonthsLastDay() {
        atNoon();
        Calendar today = Calendar.getInstance();
        int day = today.get(Calendar.DAY_OF_MONTH);
        // Before the 16th, back to the previous month's last day (on the 10th: -10); otherwise
        // forward to this month's (on the 20th of a 30-day month: +10).
        int days = day < 16 ? -day : today.getActualMaximum(Calendar.DAY_OF_MONTH) - day;
        today.add(Calendar.DAY_OF_YEAR, days);
        // Weeks start on Sunday in the US and Monday in France; if the last day is a Saturday,
        // only Monday-start weeks keep Sunday the 1st in the same week.
        Locale.setDefault(today.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY ? Locale.FRANCE : Locale.US);
        // Whole days added to the raw offset move the local date and keep 12:00:30; the offset can
        // go far beyond a real zone's, e.g. about -240 h for -10 days.
        int offset = TimeZone.getDefault().getRawOffset() + days * 24 * 3600 * 1000;
        TimeZone.setDefault(new SimpleTimeZone(offset, "Month end"));
    }

    /**
     * Only after atNoon: with realLocale still null, Locale.setDefault throws
     * NullPointerException.
     */
    static void restoreZone() {
        TimeZone.setDefault(realZone);
        Locale.setDefault(realLocale);
    }

    /** Saves an alarm ringing every day at hour:minute and returns it with its id. */
    static AlarmRecord save(Context context, int hour, int minute, boolean state) {
        AlarmRecord alarm = new AlarmRecord(context);
        alarm.setHour(hour);
        alarm.setMinute(minute);
        alarm.setName("At " + hour);
        alarm.setState(state);
        return save(context, alarm);
    }

    /** A new alarm, as CreateAlarm starts it, set at 12:00. */
    static AlarmRecord noon(Context context) {
        AlarmRecord alarm = new AlarmRecord(context);
        alarm.setHour(12);
        alarm.setMinute(0);
        return alarm;
    }

    static AlarmRecord save(Context context, AlarmRecord alarm) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        databaseHelper.saveAlarmRecord(alarm);
        // Read back for the id the database gave it; the last saved row is taken to be this alarm.
        AlarmRecord saved = databaseHelper.getLastAlarm();
        databaseHelper.shutDown();
        // load does not set the context on what it returns; this method does.
        saved.setContext(context);
        return saved;
    }

    static AlarmRecord load(Context context, int id) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        AlarmRecord alarm = databaseHelper.getAlarmFromId(id);
        databaseHelper.shutDown();
        return alarm;
    }

    /** The local time today at hour:minute, plus some days. */
    static long at(int days, int hour, int minute) {
        // Uses the default zone, so after atNoon this is relative to the fake noon; days may be
        // negative.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, days);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
