/*
 * Exercises AlarmService, the wake-up screens it starts and SaveSnapService under Robolectric,
 * with native graphics so real JPEG files can be written. setUp grants camera, audio, storage and
 * phone-state permissions, mounts external storage and runs AsyncTask work inline, so each test
 * removes only what it sets out to check. Every alarm comes from alarmIntent, which saves a
 * record, reads it back with its id and passes it through a Parcel the way the screens receive it.
 * Camera tests register a front camera, raise the SurfaceView callbacks by hand, and write the
 * picture or clip bytes in the test before the save step runs.
 */
package com.gardavex.snapmeup;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardavex.snapmeup.helper.DatabaseHelper;
import com.gardavex.snapmeup.model.AlarmRecord;
import com.gardavex.snapmeup.service.AlarmService;
import com.gardavex.snapmeup.service.SaveSnapService;
import com.gardavex.snapmeup.view.CompoundThingMemo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J13: service/AlarmService and the older wake-up screens it starts (NormalUp, SnapUp, VideoUp),
 * with SaveSnapService.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OlderRingingTest {

    /**
     * The application context shared by the tests and the services built in them, so permissions
     * and storage state set on it apply to everything built afterwards.
     */
    private Application app;
    private DatabaseHelper databaseHelper;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // Two tests unmount storage again after setup to reach the paths that cannot save.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Background work runs at once; its result is posted to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        databaseHelper = new DatabaseHelper(app);
    }

    @Test
    public void alarmServiceStartsTheScreenOfTheWakeMethod() {
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Starting silent shows the service changing the ringer mode; it must be normal once the
        // loop is done.
        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // Indexed by wake method: slot 0 is unused because the loop starts at 1, and methods 2 and
        // 4 both open SnapUp.
        Class<?>[] screens = {null, NormalUp.class, SnapUp.class, VideoUp.class, SnapUp.class};
        for (int method = 1; method < screens.length; method++) {
            // handleIntent runs the service's work on the test thread, so the started activity is
            // recorded by the time the next line reads it.
            Robolectric.buildIntentService(AlarmService.class, alarmIntent(method, false)).create().handleIntent();
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(screens[method].getName(), started.getComponent().getClassName());
            // The alarm reaches the screen as a parcelable inside the "alarmBundle" bundle, not as
            // a top-level extra.
            assertNotNull(started.getBundleExtra("alarmBundle").getParcelable("alarm"));
            // Not repeating (the default setting): the alarm is switched off
            assertFalse(databaseHelper.getLastAlarm().getState());
        }
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audioManager.getRingerMode());

        // Repeating, with auto-dream: rescheduled, and WriteDream is put under the wake screen
        databaseHelper.updateSettingBooleanAtColumn(DatabaseHelper.SETTING_COLUMN_ALARM_REPEAT, true);
        databaseHelper.updateSettingBooleanAtColumn(DatabaseHelper.SETTING_COLUMN_AUTO_DREAM, true);
        Robolectric.buildIntentService(AlarmService.class, alarmIntent(1, false)).create().handleIntent();
        // (the last started, on top, comes first)
        assertEquals(NormalUp.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // WriteDream was started before NormalUp, so it is read second.
        assertEquals(WriteDream.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // With repeat on, the alarm stays switched on and a next alarm is scheduled with
        // AlarmManager.
        assertTrue(databaseHelper.getLastAlarm().getState());
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    @Test
    public void normalUpIsDismissedByThreeTapsThenItsThingsToRemember() {
        // Passing true adds "Keys", so there is a thing to remember for the memo shown after
        // dismissal.
        NormalUp activity = Robolectric.buildActivity(NormalUp.class, alarmIntent(1, true)).setup().get();
        shadowOf(getMainLooper()).idle();
        assertEquals("Wake", ((TextView) activity.findViewById(R.id.textview_name_normal_up)).getText().toString());

        for (int tap = 0; tap < 3; tap++) {
            // The looper is drained after each tap so the tap's posted work runs before the next
            // one.
            activity.findViewById(R.id.button_rand).performClick();
            shadowOf(getMainLooper()).idle();
        }
        // The things to remember are shown once; closing them ends the alarm
        ViewGroup thingLayout = activity.findViewById(R.id.awake_thing_remember);
        // The memo checked is the last child of the things-to-remember layout.
        CompoundThingMemo memo = (CompoundThingMemo) thingLayout.getChildAt(thingLayout.getChildCount() - 1);
        assertFalse(activity.isFinishing());
        memo.findViewById(R.id.button_close_memo).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aCallSilencesTheAlarmOnceThePhoneStateIsGranted() {
        // With phone state denied, NormalUp asks for it on start; the grant is then fed back by
        // calling onRequestPermissionsResult directly.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        NormalUp activity = Robolectric.buildActivity(NormalUp.class, alarmIntent(1, false)).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // The alarm vibrates once started, and a ringing call must stop the vibration.
        assertTrue(shadowOf(vibrator).isVibrating());
        TelephonyManager telephonyManager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void snapUpSavesItsSnapWhoseNotificationOpensShowImage() throws Exception {
        addCamera();
        SnapUp activity = Robolectric.buildActivity(SnapUp.class, alarmIntent(2, false)).setup().get();
        // The preview surface has to exist before the snap button can take a picture.
        startPreview(activity);
        activity.findViewById(R.id.button_snap).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        // The camera writes the picture into the cached file handed to SaveSnapService
        Intent save = shadowOf(app).getNextStartedService();
        // SaveSnapService receives the cached picture as a File extra named "image".
        File cache = (File) save.getExtras().get("image");
        writeJpeg(cache);
        // destroy follows handleIntent so the service runs through the end of its lifecycle as a
        // real one would.
        Robolectric.buildIntentService(SaveSnapService.class, save).create().handleIntent().destroy();

        File[] saved = snapFolder().listFiles();
        assertEquals(1, saved.length);
        // The saved name is IMG_, an eight-digit date, an underscore and a six-digit time; the
        // cache file must be gone afterwards.
        assertTrue(saved[0].getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        assertFalse(cache.exists());
        assertOpensShowImage();
    }

    @Test
    public void videoUpRecordsItsClip() throws Exception {
        addCamera();
        addProfile();
        VideoUp activity = Robolectric.buildActivity(VideoUp.class, alarmIntent(3, false)).setup().get();
        startPreview(activity);
        activity.findViewById(R.id.button_snap).performClick();
        shadowOf(getMainLooper()).idle();
        // The recorder is a private field, read by reflection.
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(activity, "mediaRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());

        // The recorder writes the clip; the second tap stops it
        File clip = new File(recorder.getOutputPath());
        // Writing 64 bytes at the recorder's output path gives the clip file content before the
        // second tap stops recording.
        try (FileOutputStream out = new FileOutputStream(clip)) {
            out.write(new byte[64]);
        }
        activity.findViewById(R.id.button_snap).performClick();
        assertTrue(activity.isFinishing());
        // The clip is recorded directly in the Snap Me Up folder under its final VID_ name.
        assertEquals(snapFolder(), clip.getParentFile());
        assertTrue(clip.getName().matches("VID_\\d{8}_\\d{6}\\.mp4"));
        assertOpensShowImage();
    }

    @Test
    public void grantingTheCameraAtThePromptOpensItOnce() {
        addCamera();
        for (Class<? extends Activity> screen : Arrays.asList(SnapUp.class, VideoUp.class)) {
            shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
            // Both screens get a wake method of 2; which screen is built is decided by the class,
            // not by the alarm.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, alarmIntent(2, false)).setup();
            Activity activity = controller.get();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // The prompt pauses the screen; its result comes just before the screen resumes
            controller.pause();
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
            controller.resume();
            // Exactly one child in preview_box shows the camera preview was added once, not once
            // for the grant and again on resume.
            assertEquals(screen.getSimpleName(), 1, ((ViewGroup) activity.findViewById(R.id.preview_box)).getChildCount());
        }
    }

    @Test
    public void videoUpWithoutStorageEndsTheAlarmInsteadOfCrashing() {
        addCamera();
        addProfile();
        VideoUp activity = Robolectric.buildActivity(VideoUp.class, alarmIntent(3, false)).setup().get();
        startPreview(activity);
        // Unmounting after the preview is up makes the storage check at record time fail; the
        // screen must finish rather than throw.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        activity.findViewById(R.id.button_snap).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saveSnapServiceWithoutStorageReportsTheSaveAsFailed() throws Exception {
        // The test creates the cached file itself; the service must still delete it when it cannot
        // save.
        File cache = new File(app.getCacheDir(), "IMG_1.jpg");
        writeJpeg(cache);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Intent save = new Intent(app, SaveSnapService.class).putExtra("image", cache).putExtra("name", "Wake");
        Robolectric.buildIntentService(SaveSnapService.class, save).create().handleIntent().destroy();
        assertFalse(cache.exists());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The failure is reported under the same notification id as a successful save, with the
        // bad-save title.
        Notification notification = shadowOf(manager).getNotification(SaveSnapService.SAVE_SNAP_NOTIFICATION_ID);
        assertEquals(app.getString(R.string.notification_save_bad_title),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    // An alarm as it travels in the "alarmBundle" extra (through a parcel)
    private Intent alarmIntent(int wakeMethod, boolean withThing) {
        // The record is saved and read back so it carries its database id; getLastAlarm returns
        // this newest row.
        AlarmRecord alarm = new AlarmRecord(app);
        alarm.setName("Wake");
        alarm.setTone(AlarmRecord.NO_TONE);
        if (withThing) {
            alarm.getThingRemember().add("Keys");
        }
        databaseHelper.saveAlarmRecord(alarm);
        alarm = databaseHelper.getLastAlarm();
        // The wake method is set only on the copy read back, so it travels in the parcel while the
        // stored row is not updated with it.
        alarm.setWakeMethod(wakeMethod);
        Parcel parcel = Parcel.obtain();
        alarm.writeToParcel(parcel, 0);
        // Rewinding to position 0 is needed; otherwise createFromParcel would start reading at the
        // end of the written data.
        parcel.setDataPosition(0);
        Bundle bundle = new Bundle();
        bundle.putParcelable("alarm", (AlarmRecord) AlarmRecord.CREATOR.createFromParcel(parcel));
        return new Intent().putExtra("alarmBundle", bundle);
    }

    private static void addCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registered as camera id 0, facing front.
        ShadowCamera.addCameraInfo(0, info);
    }

    private static void addProfile() {
        // Registers a low-quality MPEG-4 profile for camera 0 so a CamcorderProfile lookup for
        // QUALITY_LOW on that camera finds one.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_LOW,
                ShadowCamcorderProfile.createProfile(10, CamcorderProfile.QUALITY_LOW, MediaRecorder.OutputFormat.MPEG_4,
                        MediaRecorder.VideoEncoder.H264, 1000, 30, 320, 240, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
    }

    // The device's surface comes up under the camera preview
    private static void startPreview(android.app.Activity activity) {
        ViewGroup previewBox = activity.findViewById(R.id.preview_box);
        // The SurfaceView is taken as the last child of preview_box.
        SurfaceView preview = (SurfaceView) previewBox.getChildAt(previewBox.getChildCount() - 1);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Every callback registered on the fake holder is told the surface was created, then a 320
        // by 480 surface change is sent.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(0, 320, 480);
    }

    private File snapFolder() {
        // The folder that the snap and video tests above expect saved files to land in.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Snap Me Up");
    }

    private void assertOpensShowImage() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(SaveSnapService.SAVE_SNAP_NOTIFICATION_ID);
        // The notification's pending intent can hold a stack of intents; the last one is the
        // screen opened on top, checked to be ShowImage.
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        assertEquals(ShowImage.class.getName(), intents[intents.length - 1].getComponent().getClassName());
    }

    static void writeJpeg(File file) throws Exception {
        // A small bitmap is filled with one color and compressed as JPEG at quality 90, giving a
        // real image file.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF2196F3);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
