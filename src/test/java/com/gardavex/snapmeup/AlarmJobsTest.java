/*
 * Robolectric tests that drive the alarm features end to end. They cover the on/off button,
 * long-press delete and notification on Home's alarm tab, creating and editing alarms in
 * CreateAlarm, and the boot and alarm broadcasts reaching their receivers. Each test starts at the
 * clock set by TestAlarms.atNoon, and the zone is restored afterwards. Scheduled alarms are read
 * from the shadow AlarmManager, and stored alarms are read through a DatabaseHelper that is opened
 * and shut down for each query.
 */
package com.gardavex.snapmeup;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.gardavex.snapmeup.helper.DatabaseHelper;
import com.gardavex.snapmeup.model.AlarmRecord;
import com.gardavex.snapmeup.receiver.AlarmBootReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmJobsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The shadow of the real alarm manager lets tests list, peek at and fire the alarms the code
     * sets.
     */
    private final ShadowAlarmManager alarmManager = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() {
        TestAlarms.atNoon();
    }

    @After
    public void tearDown() {
        TestAlarms.restoreZone();
    }

    @Test
    public void alarmTabSwitchesOnAndOffAndDeletes() {
        TestAlarms.save(context, 13, 30, false);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // Runs the queued main-thread work so the list has bound its first card before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) home.findViewById(R.id.recyclerview_alarm);
        View card = list.getChildAt(0);

        card.findViewById(R.id.button_alarm_state).performClick();
        // Times are compared in whole seconds: dividing by 1000 drops the milliseconds, so 1000500
        // and 1000999 both give 1000. A day offset of 0 means today's 13:30, which is still ahead
        // of noon.
        assertEquals(TestAlarms.at(0, 13, 30) / 1000, alarmManager.peekNextScheduledAlarm().triggerAtTime / 1000);
        assertNotNull(ShadowToast.getLatestToast());
        // Notification id 1 is the one that names the soonest alarm; turning the only alarm off
        // below removes it.
        assertNotNull(shadowOf(notificationManager).getNotification(1));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, bootReceiverState());

        card.findViewById(R.id.button_alarm_state).performClick();
        assertTrue(alarmManager.getScheduledAlarms().isEmpty());
        assertNull(shadowOf(notificationManager).getNotification(1));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, bootReceiverState());

        // A long press opens the dialog whose delete button removes the row from the database.
        card.performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.button_delete).performClick();
        assertEquals(0, alarmCount());
    }

    @Test
    public void createAlarmSavesAndModifiesButNeedsADay() {
        CreateAlarm create = Robolectric.buildActivity(CreateAlarm.class).setup().get();
        // A new alarm opens the time dialog as soon as the activity is set up.
        Dialog timeDialog = ShadowDialog.getLatestDialog();
        ((EditText) timeDialog.findViewById(R.id.timepicker_hour)).setText("14");
        ((EditText) timeDialog.findViewById(R.id.timepicker_minute)).setText("15");
        timeDialog.findViewById(R.id.button_ok).performClick();
        shadowOf(create).clickMenuItem(R.id.menu_save);
        assertTrue(create.isFinishing());
        AlarmRecord saved = lastAlarm();
        assertEquals(14, saved.getHour());
        // 14:15 is still ahead of noon, so the alarm is set for today.
        assertEquals(TestAlarms.at(0, 14, 15) / 1000, alarmManager.peekNextScheduledAlarm().triggerAtTime / 1000);

        // Passing the saved id opens that alarm for editing, and the count of 1 below shows that
        // the save updated it rather than adding a row.
        Intent modify = new Intent(context, CreateAlarm.class).putExtra("id", saved.getId());
        create = Robolectric.buildActivity(CreateAlarm.class, modify).setup().get();
        create.findViewById(R.id.layout_name).performClick();
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(R.id.dialog_edittext)).setText("Gym");
        nameDialog.findViewById(R.id.button_ok).performClick();
        shadowOf(create).clickMenuItem(R.id.menu_save);
        assertEquals(1, alarmCount());
        assertEquals("Gym", lastAlarm().getName());

        // With no day selected, save opens the days dialog again and writes nothing.
        create = Robolectric.buildActivity(CreateAlarm.class).setup().get();
        create.findViewById(R.id.layout_days).performClick();
        Dialog daysDialog = ShadowDialog.getLatestDialog();
        ListView days = (ListView) daysDialog.findViewById(R.id.listview_days);
        for (int i = 0; i < 7; i++) {
            // Each of the seven checkboxes is clicked once, and the test relies on this leaving no
            // day selected.
            days.getAdapter().getView(i, null, days).findViewById(R.id.listview_item_checkbox).performClick();
        }
        daysDialog.findViewById(R.id.button_ok).performClick();
        shadowOf(create).clickMenuItem(R.id.menu_save);
        assertFalse(create.isFinishing());
        assertEquals(1, alarmCount());
        // A different latest dialog means save opened the days dialog again instead of writing.
        assertNotSame(daysDialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void bootAndAlarmBroadcastsReachTheReceivers() {
        AlarmRecord on = TestAlarms.save(context, 13, 30, true);
        TestAlarms.save(context, 14, 0, false);
        // After the boot broadcast, only the alarm saved as on is set again.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, alarmManager.getScheduledAlarms().size());

        // Firing the alarm delivers its broadcast to AlarmReceiver, which starts WakeUp with the
        // alarm's id.
        alarmManager.fireAlarm(alarmManager.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WakeUp.class.getName(), started.getComponent().getClassName());
        assertEquals(on.getId(), started.getIntExtra("id", 0));
    }

    @Test
    public void aThingToRememberKeepsItsPeriods() {
        AlarmRecord alarm = TestAlarms.noon(context);
        alarm.getThingRemember().add("Pills at 8.30");
        alarm.getThingRemember().add("Keys");
        // The entries are read back in order, and the one with periods is unchanged.
        assertEquals(Arrays.asList("Pills at 8.30", "Keys"), TestAlarms.save(context, alarm).getThingRemember());
    }

    private int bootReceiverState() {
        // The package manager holds the enabled state the app last set for the boot receiver.
        return context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, AlarmBootReceiver.class));
    }

    private int alarmCount() {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        // Each helper opens its own DatabaseHelper and shuts it down, closing the cursor first, so
        // no connection outlives the call.
        Cursor cursor = databaseHelper.getAllAlarmCursor();
        int count = cursor.getCount();
        cursor.close();
        databaseHelper.shutDown();
        return count;
    }

    private AlarmRecord lastAlarm() {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        AlarmRecord alarm = databaseHelper.getLastAlarm();
        databaseHelper.shutDown();
        return alarm;
    }
}
