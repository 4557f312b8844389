/*
 * Robolectric tests of the WakeUp screen, opened the way AlarmReceiver opens it. The local clock
 * is set near noon for each test and restored afterwards, a front camera is added, storage is
 * mounted and AsyncTasks run inline. ringing() sends the receiver a broadcast with a saved alarm's
 * id, then builds the activity the receiver started. The tests cover the tone and the
 * snap-to-dismiss flow, snooze and weekly rescheduling, the things-to-remember list, the camera on
 * permission grant, and a camera that cannot be opened.
 */
package com.gardavex.snapmeup;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import com.gardavex.snapmeup.fragment.ResultWakeFragment;
import com.gardavex.snapmeup.model.AlarmRecord;
import com.gardavex.snapmeup.receiver.AlarmReceiver;
import com.gardavex.snapmeup.util.PermissionUtil;
import com.gardavex.snapmeup.view.CompoundThingMemo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WakeUpJobTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The shadow exposes the alarms that the app scheduled through the system AlarmManager.
     */
    private final ShadowAlarmManager alarmManager = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

    @Before
    public void setUp() {
        // A clock at 12:00:30 keeps 12:00 and 12:05 on today in every time zone the tests run in.
        TestAlarms.atNoon();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each task body runs on the submitting thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        TestAlarms.restoreZone();
    }

    @Test
    public void alarmRingsUntilASnapDismissesIt() throws Exception {
        // A one-byte temp file registered with a 1000 ms length, so that the shadow player accepts
        // it as the alarm tone.
        File toneFile = File.createTempFile("tone", ".ogg");
        Files.write(toneFile.toPath(), new byte[]{1});
        Uri tone = Uri.fromFile(toneFile);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects every created player in order; index 0 is the first one created, the alarm
        // tone.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        AlarmRecord alarm = new AlarmRecord(context);
        alarm.setTone(tone);
        // One thing to remember, so after done the things list has a single row whose click
        // finishes the screen.
        alarm.getThingRemember().add("Keys");
        // The saved copy carries the database id that the broadcast needs.
        alarm = TestAlarms.save(context, alarm);

        WakeUp wakeUp = ring(alarm);
        assertEquals(alarm.getId(), wakeUp.myAlarm.getId());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        // Request code 1 with three results of 0, which is PERMISSION_GRANTED.
        wakeUp.onRequestPermissionsResult(1, permissions, new int[]{0, 0, 0});
        wakeUp.findViewById(R.id.button_snap).performClick();
        // Delivers the save task's result, which moves the screen to the result fragment.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(wakeUp.currentFragment instanceof ResultWakeFragment);
        File snap = new File(wakeUp.wakeHelper.getResultPath());
        assertEquals("Snap Me Up", snap.getParentFile().getName());
        assertTrue(snap.length() > 0);
        wakeUp.findViewById(R.id.button_share).performClick();
        Intent send = shadowOf(wakeUp).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(snap), send.getParcelableExtra(Intent.EXTRA_STREAM));
        wakeUp.findViewById(R.id.button_done).performClick();
        // Lets the switch to the things list take place before its rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView things = (RecyclerView) wakeUp.findViewById(R.id.recyclerview);
        things.getChildAt(0).performClick();
        assertTrue(wakeUp.isFinishing());
    }

    @Test
    public void snoozeSchedulesTheAlarmSnoozeDurationMinutesOn() {
        AlarmRecord alarm = TestAlarms.noon(context);
        // With 12:00 and a 5-minute snooze, the expected trigger time is 12:05 today.
        alarm.setSnoozeDuration(5);
        alarm = TestAlarms.save(context, alarm);

        WakeUp wakeUp = ring(alarm);
        wakeUp.findViewById(R.id.button_snooze).performClick();
        // Two seconds cover the work that snooze posts before the activity finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertTrue(TestAlarms.load(context, alarm.getId()).getSnoozed());
        // Both times are divided by 1000, so milliseconds do not count.
        assertEquals(TestAlarms.at(0, 12, 5) / 1000, alarmManager.peekNextScheduledAlarm().triggerAtTime / 1000);
        assertTrue(wakeUp.isFinishing());
    }

    @Test
    public void afterRingingAWeeklyAlarmIsRescheduledAndAnotherOneSwitchedOff() {
        // Both alarms ring today only, one weekly and one not.
        AlarmRecord weekly = todayOnly(true);
        AlarmRecord once = todayOnly(false);

        ring(weekly);
        // The weekly alarm is set for the same time seven days on.
        assertEquals(TestAlarms.at(7, 12, 0) / 1000, alarmManager.peekNextScheduledAlarm().triggerAtTime / 1000);
        ring(once);
        assertFalse(TestAlarms.load(context, once.getId()).getState());
        // Only the weekly alarm is still scheduled; the other one is switched off.
        assertEquals(1, alarmManager.getScheduledAlarms().size());
    }

    @Test
    public void aSecondTapBeforeTheThingsAreLaidOutAgainIsIgnored() {
        AlarmRecord alarm = TestAlarms.noon(context);
        alarm.getThingRemember().add("Keys");
        alarm.getThingRemember().add("Wallet");
        WakeUp wakeUp = ring(TestAlarms.save(context, alarm));
        // Called directly to open the things list without going through the snap.
        wakeUp.goToThingWakeFragment();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView things = (RecyclerView) wakeUp.findViewById(R.id.recyclerview);
        things.getChildAt(0).performClick();
        // The second click comes before the list is laid out again, so only the first removal
        // counts.
        things.getChildAt(1).performClick();
        assertEquals(1, wakeUp.myAlarm.getThingRemember().size());
    }

    @Test
    public void theMemoViewCanBeInflatedWithoutAnAlarm() {
        // A null attribute set and no alarm; closing the memo must not throw, and its list is
        // empty.
        CompoundThingMemo memo = new CompoundThingMemo(context, null);
        memo.findViewById(R.id.button_close_memo).performClick();
        assertEquals(0, ((ListView) memo.findViewById(R.id.listview_memo)).getCount());
    }

    /** Permissions granted at the prompt: the result opens the camera, the resume after it does not open it again. */
    @Test
    public void grantingAtThePromptOpensTheCameraOnce() {
        // No permissions are granted, so WakeUp asks for them as it starts.
        ActivityController<WakeUp> controller = ringing(TestAlarms.save(context, TestAlarms.noon(context)));
        WakeUp wakeUp = controller.get();
        String[] asked = shadowOf(wakeUp).getLastRequestedPermission().requestedPermissions;
        controller.pause();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // The grant is delivered while the activity is paused, as with a real prompt.
        wakeUp.onRequestPermissionsResult(1, asked, new int[]{0, 0, 0});
        controller.resume();
        assertEquals(1, ((ViewGroup) wakeUp.findViewById(R.id.preview_box)).getChildCount());
    }

    /** Without the camera (permission not given yet) the flash button only switches its icon. */
    @Test
    public void flashWithoutAnOpenCameraOnlySwitchesTheIcon() {
        WakeUp wakeUp = ring(TestAlarms.save(context, TestAlarms.noon(context)));
        ImageButton flash = (ImageButton) wakeUp.findViewById(R.id.button_flash);
        // The drawable instance is kept so that the click can be shown to replace it.
        Drawable before = flash.getDrawable();
        flash.performClick();
        assertNotSame(before, flash.getDrawable());
    }

    /** A camera that another app holds: opening it fails. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            // Stands in for a camera held by another app: every open throws.
            throw new RuntimeException("camera in use");
        }
    }

    /** With the camera held by another app, a tap or a long press on the shutter does nothing and the screen stays. */
    @Test
    @Config(shadows = BusyCamera.class)
    public void aCameraHeldByAnotherAppLeavesTheShutterInert() {
        // Granted up front so that WakeUp tries to open the camera at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtil.CAMERA_AUDIO_STORAGE_PERMISSIONS);
        WakeUp wakeUp = ring(TestAlarms.save(context, TestAlarms.noon(context)));
        wakeUp.findViewById(R.id.button_snap).performClick();
        wakeUp.findViewById(R.id.button_snap).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Neither tap nor long press on the shutter finishes the screen.
        assertFalse(wakeUp.isFinishing());
    }

    private AlarmRecord todayOnly(boolean repeatWeekly) {
        AlarmRecord alarm = TestAlarms.noon(context);
        // All days off, then today's set on. DAY_OF_WEEK runs from 1 (Sunday) to 7, so index 0 is
        // Sunday.
        alarm.setDays(new boolean[7]);
        // Calendar uses the default zone that atNoon set.
        alarm.setDayAt(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1, true);
        alarm.setRepeatWeekly(repeatWeekly);
        return TestAlarms.save(context, alarm);
    }

    private WakeUp ring(AlarmRecord alarm) {
        return ringing(alarm).get();
    }

    private ActivityController<WakeUp> ringing(AlarmRecord alarm) {
        // An explicit broadcast to AlarmReceiver, carrying the id of the alarm to ring.
        context.sendBroadcast(new Intent(context, AlarmReceiver.class).putExtra("id", alarm.getId()));
        // Runs the receiver and anything it posted before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver starts WakeUp from the application context, so the started intent is taken
        // from the application's shadow.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(WakeUp.class, started).setup();
    }
}
