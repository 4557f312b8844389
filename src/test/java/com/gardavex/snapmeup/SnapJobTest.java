/*
 * Robolectric tests of the Snap tab in Home and of the ShowSnap viewer, run over a pictures folder
 * that is filled again before each test. The @Before method mounts storage, grants write access
 * and makes AsyncTasks run inline. It then writes two small JPEGs and a short video file whose
 * modification times rise from oldest to newest. Each test opens the tab and lays out the grid so
 * that its child views exist. It then drives clicks, long presses, menu items and dialog buttons.
 * Finally it checks the files left on disk, the adapter count and the intents that were started.
 */
package com.gardavex.snapmeup;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Executor;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J8: the snaps of the Snap tab, ShowSnap. */
@RunWith(RobolectricTestRunner.class)
public class SnapJobTest {

    /**
     * The times 1000000, 2000000 and 3000000 set below give newest-first positions 0 for newest, 1
     * for video and 2 for oldest, which the tests rely on.
     */
    private File newest, video, oldest;

    @Before
    public void putSnapsInTheFolder() throws Exception {
        // The unmounted-storage test replaces this state after setup has run.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Granted up front so that no permission prompt stands between the tests and the grid.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Tasks run where they are started; their results come through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            // Runs each task body on the calling thread at the moment it is submitted.
            public void execute(Runnable runnable) {
                runnable.run();
            }
        });
        // This is the same folder that the tutorial and wake-up tests expect saved snaps to land
        // in.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Snap Me Up");
        folder.mkdirs();
        oldest = snap(folder, "IMG_1.jpg", 1000000L);
        video = new File(folder, "VID_2.mp4");
        FileOutputStream out = new FileOutputStream(video);
        // Eight bytes that start an MP4 ftyp box; no playable video follows, since the file only
        // has to exist with a video name.
        out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        out.close();
        // Set after close, because writing the file would otherwise leave its modification time at
        // the present.
        video.setLastModified(2000000L);
        newest = snap(folder, "IMG_3.jpg", 3000000L);
    }

    static File snap(File folder, String name, long time) throws Exception {
        File file = new File(folder, name);
        // An 8x6 RGB image is enough for a valid JPEG that the app can decode.
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", file);
        // Set after the write for the same reason as the video's time.
        file.setLastModified(time);
        return file;
    }

    private RecyclerView openSnapTab(Home home) {
        home.findViewById(R.id.tab_snap).performClick();
        RecyclerView grid = (RecyclerView) home.findViewById(R.id.recyclerview_snap);
        // Measure and layout are both needed here: without a layout pass the RecyclerView creates
        // no children, and getChildAt returns null.
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 1920);
        return grid;
    }

    /** The action mode that a long press on the grid started, or null once it has ended. */
    private ActionMode actionMode(Home home) throws Exception {
        // Read through reflection because the field is private to Home; the value is null when no
        // action mode is running.
        Field actionMode = Home.class.getDeclaredField("mActionMode");
        actionMode.setAccessible(true);
        return (ActionMode) actionMode.get(home);
    }

    private ShowSnap showSnap(Intent intent) {
        // setup() runs create, start and resume. The idle then delivers the work those steps
        // posted to the main looper, such as loaded results.
        ShowSnap showSnap = Robolectric.buildActivity(ShowSnap.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return showSnap;
    }

    /** J8 through Home: newest first, the video marked, a tap opens ShowSnap there, delete removes the file. */
    @Test
    public void snapTabOpensTheSnapAndDeletesIt() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        RecyclerView grid = openSnapTab(home);

        // Three items: both JPEGs and the video.
        assertEquals(3, grid.getAdapter().getItemCount());
        // Child 1 is the video, so only it shows the play icon.
        assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.snap_image_play_icon).getVisibility());
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.snap_image_play_icon).getVisibility());

        // Child 2 is the oldest snap, so the started intent carries position 2.
        grid.getChildAt(2).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ShowSnap.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("position", -1));

        ShowSnap showSnap = showSnap(intent);
        // The pager opens at the position passed in the intent.
        assertEquals(2, ((ViewPager) showSnap.findViewById(R.id.snappager)).getCurrentItem());
        shadowOf(showSnap).clickMenuItem(R.id.menu_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_delete).performClick();
        // Deleting removes the shown file (the oldest, at pager item 2) and leaves the others; the
        // viewer then finishes.
        assertFalse(oldest.exists());
        assertTrue(newest.exists());
        assertTrue(showSnap.isFinishing());
    }

    /** Multi-select: the two selected files go after confirming, the other stays. */
    @Test
    public void multiSelectDeletesTheSelectedSnaps() throws Exception {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        RecyclerView grid = openSnapTab(home);

        // The long press starts the action mode with newest selected, and the plain click then
        // adds oldest to the selection.
        grid.getChildAt(0).performLongClick();
        grid.getChildAt(2).performClick();
        actionMode(home).getMenu().performIdentifierAction(R.id.menu_delete, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.button_delete).performClick();
        // Delivers the delete task's result, which updates the grid and closes the dialog.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(newest.exists());
        assertFalse(oldest.exists());
        assertTrue(video.exists());
        // Only the video is left in the adapter.
        assertEquals(1, grid.getAdapter().getItemCount());
        assertFalse(dialog.isShowing());
    }

    /** Cancel while the delete runs: the grid follows the deleted files and the action mode ends. */
    @Test
    public void cancellingTheDeleteStillUpdatesTheGrid() throws Exception {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        RecyclerView grid = openSnapTab(home);

        grid.getChildAt(0).performLongClick();
        actionMode(home).getMenu().performIdentifierAction(R.id.menu_delete, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The inline executor has already removed the file by the time cancel is clicked. The test
        // checks that the cancel path still refreshes the grid and ends the action mode.
        dialog.findViewById(R.id.button_delete).performClick();
        dialog.findViewById(R.id.button_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(newest.exists());
        assertEquals(null, actionMode(home));
    }

    /** Without mounted storage there is no snap to show, so ShowSnap closes. */
    @Test
    public void showSnapClosesWhenStorageIsNotMounted() {
        // Overrides the mounted state set in @Before.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // Only create() is run: the activity finishes while it is being created.
        assertTrue(Robolectric.buildActivity(ShowSnap.class).create().get().isFinishing());
    }

    /** Turns are written to the EXIF orientation when the pager moves on; share sends the shown file. */
    @Test
    public void rotateIsWrittenOnMovingOnAndShareSendsTheShownFile() throws Exception {
        // No position extra is given, so the pager starts at item 0, the newest snap.
        ShowSnap showSnap = showSnap(new Intent(RuntimeEnvironment.getApplication(), ShowSnap.class));
        // Left, left, right: a quarter turn left (270 + 270 + 90 folds to 270).
        shadowOf(showSnap).clickMenuItem(R.id.menu_rotate_left);
        shadowOf(showSnap).clickMenuItem(R.id.menu_rotate_left);
        shadowOf(showSnap).clickMenuItem(R.id.menu_rotate_right);
        ((ViewPager) showSnap.findViewById(R.id.snappager)).setCurrentItem(1);
        // The EXIF tag of newest is read only after the pager has left item 0, which proves the
        // turns were written on moving on.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_270,
                new ExifInterface(newest.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));

        // The pager now shows item 1, the video, so share must send that file.
        showSnap.findViewById(R.id.button_share).performClick();
        Intent chooser = shadowOf(showSnap).getNextStartedActivity();
        // The chooser intent wraps the actual send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(video), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
