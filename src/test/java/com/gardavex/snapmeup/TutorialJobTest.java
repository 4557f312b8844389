/*
 * Robolectric tests of the Tutorial screen: the whole flow from Home's menu, the permission result
 * arriving between pause and resume, and recreation. Every test runs with LaterPictureCamera in
 * place of the camera shadow. That shadow keeps the JPEG callback so the test can deliver a
 * picture when it chooses. The first test then follows the saved file through the result view,
 * share and done.
 */
package com.gardavex.snapmeup;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.gardavex.snapmeup.util.PermissionUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.Executor;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J10: Tutorial, reached from Home's menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TutorialJobTest.LaterPictureCamera.class)
public class TutorialJobTest {

    /** A camera that hands the JPEG over later, as a real one does, instead of at once. */
    @Implements(Camera.class)
    public static class LaterPictureCamera extends ShadowCamera {
        /**
         * Static so that the test can reach the callback without the shadow instance; it holds the
         * callback of the latest takePicture.
         */
        static Camera.PictureCallback jpegCallback;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // The shutter callback is called at once and the JPEG is held back, so the app sees
            // the same order as with a real camera. A null shutter callback would throw here.
            shutter.onShutter();
            jpegCallback = jpeg;
        }
    }

    /** Intro, the permissions handed on to the snap step, a picture, the result with the saved file, done. */
    @Test
    public void introSnapResultDone() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // As in the snap tests, task bodies run inline; storage permission is not granted up
        // front, because the tutorial asks for it.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable runnable) {
                runnable.run();
            }
        });
        // A single front-facing camera at id 0.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);

        Home home = Robolectric.buildActivity(Home.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.menu_go_tutorial);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(Tutorial.class.getName(), intent.getComponent().getClassName());
        Tutorial tutorial = Robolectric.buildActivity(Tutorial.class, intent).setup().get();

        tutorial.findViewById(R.id.button_start_tutorial).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The test grants exactly what Tutorial asked for, then delivers a result with three
        // grants.
        String[] asked = shadowOf(tutorial).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        tutorial.onRequestPermissionsResult(PermissionUtil.REQUEST_CAMERA_AUDIO_STORAGE, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
                        PackageManager.PERMISSION_GRANTED});

        // The shutter click reaches takePicture, which only stores the callback.
        tutorial.findViewById(R.id.button_snap).performClick();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // Hands over an 8x6 JPEG; the idle then delivers the save task's result to the screen.
        LaterPictureCamera.jpegCallback.onPictureTaken(jpeg.toByteArray(), null);
        shadowOf(Looper.getMainLooper()).idle();

        File saved = new File(tutorial.resultPath);
        assertTrue(saved.length() > 0);
        // Saved into the same pictures folder that the Snap tab lists.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Snap Me Up"),
                saved.getParentFile());
        ImageView result = (ImageView) tutorial.findViewById(R.id.imageview);
        assertEquals(View.VISIBLE, result.getVisibility());
        assertTrue(result.getDrawable() instanceof BitmapDrawable);

        tutorial.findViewById(R.id.button_share).performClick();
        // The chooser wraps the send intent in EXTRA_INTENT.
        Intent send = shadowOf(tutorial).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(saved), send.getParcelableExtra(Intent.EXTRA_STREAM));
        tutorial.findViewById(R.id.button_done).performClick();
        assertTrue(tutorial.isFinishing());
    }

    /** Permissions granted at the prompt: the result opens the camera, the resume after it does not open it again. */
    @Test
    public void grantingAtThePromptOpensTheCameraOnce() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        // This test grants nothing up front, so the start button triggers the permission request.
        ActivityController<Tutorial> controller = Robolectric.buildActivity(Tutorial.class).setup();
        Tutorial tutorial = controller.get();
        tutorial.findViewById(R.id.button_start_tutorial).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String[] asked = shadowOf(tutorial).getLastRequestedPermission().requestedPermissions;

        // The prompt pauses the screen; its result comes just before the screen resumes
        controller.pause();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        tutorial.onRequestPermissionsResult(PermissionUtil.REQUEST_CAMERA_AUDIO_STORAGE, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
                        PackageManager.PERMISSION_GRANTED});
        controller.resume();
        // A single preview child means that the camera opened on the result was not opened again
        // on resume.
        assertEquals(1, ((ViewGroup) tutorial.findViewById(R.id.preview_box)).getChildCount());
    }

    @Test
    public void aRecreatedTutorialShowsTheIntroOnce() {
        ActivityController<Tutorial> controller = Robolectric.buildActivity(Tutorial.class).setup();
        // recreate() destroys the activity and builds a new one from its saved state.
        controller.recreate();
        // One child means the restored intro fragment was not joined by a second fresh one.
        assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.tutorial_fragment_box)).getChildCount());
    }
}
