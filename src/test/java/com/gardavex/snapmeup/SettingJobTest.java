/*
 * Checks the settings screen opened from Home's menu. The 12-hour switch must be written to the
 * database at once, Home must pick it up on resume, and its alarm list must then show a 19:05
 * alarm as 7 PM. A second check reads the older settings' favorite tone twice and expects the same
 * answer both times.
 */
package com.gardavex.snapmeup;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.gardavex.snapmeup.helper.DatabaseHelper;
import com.gardavex.snapmeup.model.AlarmRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J9: Setting, reached from Home's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingJobTest {

    /** The 12-hour switch is saved at once, Home reads it back on resume and the alarm list follows it. */
    @Test
    public void twelveHourSwitchReachesHomeAndTheAlarmList() {
        DatabaseHelper databaseHelper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        AlarmRecord alarm = new AlarmRecord(RuntimeEnvironment.getApplication());
        alarm.setHour(19);
        alarm.setMinute(5);
        alarm.setTone(Uri.parse("no_tone"));
        // A saved 19:05 alarm is what the list must later show in 12-hour form as "7" and "PM".
        databaseHelper.saveAlarmRecord(alarm);

        ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
        Home home = controller.get();
        shadowOf(home).clickMenuItem(R.id.menu_go_setting);
        // getNextStartedActivity captures the intent without launching anything, so Setting is
        // built from it by hand.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(Setting.class.getName(), intent.getComponent().getClassName());

        // Home is paused while Setting is in front, so the later resume runs the path that reloads
        // its settings.
        controller.pause();
        Setting setting = Robolectric.buildActivity(Setting.class, intent).setup().get();
        setting.findViewById(R.id.am_pm_state).performClick();
        assertTrue(databaseHelper.getSettings().getAmPm());
        setting.finish();

        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.mSetting.getAmPm());
        RecyclerView alarmList = (RecyclerView) home.findViewById(R.id.recyclerview_alarm);
        // Measuring and laying out within a 1080 by 1920 frame gives the RecyclerView child rows
        // to read.
        alarmList.measure(0, 0);
        alarmList.layout(0, 0, 1080, 1920);
        View row = alarmList.getChildAt(0);
        assertEquals("7", ((TextView) row.findViewById(R.id.alarm_hour)).getText().toString());
        assertEquals("PM", ((TextView) row.findViewById(R.id.alarm_time_format)).getText().toString());
    }

    /** The older settings, with no favorite tone and no default tone on the device, answer each time. */
    @Test
    public void olderSettingsLookUpTheDefaultToneEachTime() {
        // This is the DatabaseHelper in package com.gardavex.snapmeup, not the one in the helper
        // package; its getSettings returns a SettingData.
        SettingData setting = new com.gardavex.snapmeup.DatabaseHelper(RuntimeEnvironment.getApplication()).getSettings();
        setting.setSettingContext(RuntimeEnvironment.getApplication());
        assertEquals(setting.getFavoriteTone(), setting.getFavoriteTone());
    }
}
