/*
 * Checks the image viewer and the filter screen against JPEG snaps written into the "Snap Me Up"
 * folder under the public pictures directory. setUp grants storage access, mounts it, makes
 * AsyncTasks run inline and writes two snaps one minute apart, each with an EXIF comment. Each
 * test then starts a screen with a position or file-path extra, lets two simulated seconds pass,
 * and reads names, times, drawables or the share intent. Native graphics mode gives real pixel
 * decoding and filtering, so filtered pixels can be compared.
 */
package com.gardavex.snapmeup;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J14: ShowImage over the snaps folder (with helper/FilterHelper) and ApplyFilter.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowImageTest {

    /**
     * The snap at 7:05 today, named Monday; setUp writes it again before each test.
     */
    private File older;
    /**
     * The snap one minute later, named Tuesday, so it comes first in newest-first order.
     */
    private File newer;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Tasks run on the calling thread as soon as they are executed, so image loading finishes
        // inside the setup or click that starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Snap Me Up");
        folder.mkdirs();
        Calendar today = Calendar.getInstance();
        // Hour 7 and minute 5 fix the older snap's shown time at 7:05; the seconds keep their
        // current value, which that time leaves out.
        today.set(Calendar.HOUR_OF_DAY, 7);
        today.set(Calendar.MINUTE, 5);
        older = snap(new File(folder, "IMG_older.jpg"), "Monday", today.getTimeInMillis());
        newer = snap(new File(folder, "IMG_newer.jpg"), "Tuesday", today.getTimeInMillis() + 60000);
    }

    @Test
    public void showImageShowsTheFileAtItsPositionAndDeletesIt() {
        ShowImage activity = start(ShowImage.class, new Intent().putExtra("position", 1));
        // Newest first: position 1 is the older snap, named by its EXIF comment, timed by the file
        assertEquals("Monday", text(activity, R.id.viewpager_image_name));
        assertEquals("7:05", text(activity, R.id.viewpager_image_time));

        activity.findViewById(R.id.button_delete_image).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_delete).performClick();
        assertFalse(older.exists());
        assertTrue(newer.exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showImageShowsTheSnapsOnceStorageIsGranted() {
        // Permission is denied before the start so the screen has to ask for it; passing a granted
        // result to onRequestPermissionsResult must then load the snaps and show position 0,
        // Tuesday.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShowImage activity = start(ShowImage.class, new Intent().putExtra("position", 0));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Tuesday", text(activity, R.id.viewpager_image_name));
    }

    @Test
    public void aFilterChangesThePixels() {
        ShowImage activity = start(ShowImage.class, new Intent().putExtra("position", 0));
        // Pages are tagged "myView" plus their position, so this is the page for position 0.
        View page = activity.findViewById(R.id.imagepager).findViewWithTag("myView0");
        activity.findViewById(R.id.filter_thumb_1).performClick();
        // Picking thumb 1 and idling applies the filter; the filter layer must then be visible and
        // differ in pixels from the base image.
        shadowOf(getMainLooper()).idle();

        Bitmap base = bitmap(page.findViewById(R.id.filter_base_image));
        ImageView filterImage = page.findViewById(R.id.filter_image);
        assertEquals(View.VISIBLE, filterImage.getVisibility());
        assertFalse(bitmap(filterImage).sameAs(base));
    }

    @Test
    public void applyFilterWritesAndSharesTheFilteredImage() {
        // ApplyFilter reads the "FilePath", "name", "time" and "date" extras.
        ApplyFilter activity = start(ApplyFilter.class, new Intent().putExtra("FilePath", newer.getPath())
                .putExtra("name", "Tuesday").putExtra("time", "7:06").putExtra("date", "today"));
        activity.findViewById(R.id.filter_view_1).performClick();
        shadowOf(getMainLooper()).idle();
        activity.findViewById(R.id.button_share).performClick();

        // Share is expected to start a chooser whose EXTRA_INTENT carries the stream URI of the
        // written file and the share text.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        File filtered = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("IMG_FILTERED.jpg", filtered.getName());
        assertEquals("Tuesday - made with Snap Me Up", share.getStringExtra(Intent.EXTRA_TEXT));
        // Pixel (20, 15) is compared between the source and the written file to show that the
        // filter changed the image rather than copying it.
        assertNotEquals(BitmapFactory.decodeFile(newer.getPath()).getPixel(20, 15),
                BitmapFactory.decodeFile(filtered.getPath()).getPixel(20, 15));
    }

    @Test
    public void aFilterPickedBeforeASwipeStaysOnItsPage() {
        ShowImage activity = start(ShowImage.class, new Intent().putExtra("position", 0));
        activity.findViewById(R.id.filter_thumb_1).performClick();
        ((ViewPager) activity.findViewById(R.id.imagepager)).setCurrentItem(1);
        shadowOf(getMainLooper()).idle();

        View page = activity.findViewById(R.id.imagepager).findViewWithTag("myView1");
        assertEquals(View.INVISIBLE, page.findViewById(R.id.filter_image).getVisibility());
    }

    @Test
    public void showImageClosesWhenStorageIsNotMounted() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertTrue(start(ShowImage.class, new Intent().putExtra("position", 0)).isFinishing());
    }

    // A snap turned by EXIF whose pixels do not decode: its page shows no picture and takes no filter
    @Test
    public void aSnapThatDoesNotDecodeShowsNoPicture() throws Exception {
        File broken = snap(new File(older.getParentFile(), "IMG_broken.jpg"), "Wednesday", 0);
        ExifInterface exif = new ExifInterface(broken.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        byte[] bytes = Files.readAllBytes(broken.toPath());
        // The 16-bit big-endian value in bytes 4 and 5 is read as the block length, and 4 is added
        // to get the offset just past it; for bytes 0x01 and 0x20 that is 4 + 288 = 292.
        int headers = 4 + ((bytes[4] & 0xFF) << 8 | (bytes[5] & 0xFF)); // start marker and EXIF block
        // The copy keeps the bytes up to that offset and then ends with the two bytes set below,
        // leaving the EXIF headers but no pixel data.
        byte[] noPixels = Arrays.copyOf(bytes, headers + 2);
        noPixels[headers] = (byte) 0xFF;
        noPixels[headers + 1] = (byte) 0xD9;
        Files.write(broken.toPath(), noPixels);
        // Set one minute after the newer snap, so this file becomes position 0.
        broken.setLastModified(newer.lastModified() + 60000);

        ShowImage activity = start(ShowImage.class, new Intent().putExtra("position", 0));
        View page = activity.findViewById(R.id.imagepager).findViewWithTag("myView0");
        // With no decodable pixels the base view must hold no BitmapDrawable, and picking a filter
        // must leave the filter layer hidden.
        assertFalse(((ImageView) page.findViewById(R.id.filter_base_image)).getDrawable() instanceof BitmapDrawable);
        activity.findViewById(R.id.filter_thumb_1).performClick();
        assertEquals(View.INVISIBLE, page.findViewById(R.id.filter_image).getVisibility());
    }

    @Test
    public void applyFilterIgnoresFiltersWhenTheFileIsNoImage() throws Exception {
        File text = new File(older.getParentFile(), "note.jpg");
        // A .jpg name with text content looks like a snap by name but never decodes.
        Files.write(text.toPath(), "not an image".getBytes());
        // The oldest decoder (of the first grid) gives no picture too
        assertNull(BitmapWorkerTask.decodeSampledBitmapFromResource(text.getPath(), 80, 80));

        ApplyFilter activity = start(ApplyFilter.class, new Intent().putExtra("FilePath", text.getPath())
                .putExtra("name", "Note").putExtra("time", "7:06").putExtra("date", "today"));
        activity.findViewById(R.id.filter_view_1).performClick();
        shadowOf(getMainLooper()).idle();
        // Picking a filter must leave the image view empty.
        assertNull(((ImageView) activity.findViewById(R.id.image_filter)).getDrawable());
    }

    @Test
    public void applyFilterShowsTheImageWithoutMountedStorage() {
        // Unmounted storage must not stop ApplyFilter from decoding the path it was given.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        ActivityController<ApplyFilter> controller = Robolectric.buildActivity(ApplyFilter.class, new Intent()
                .putExtra("FilePath", newer.getPath()).putExtra("name", "Tuesday").putExtra("time", "7:06")
                .putExtra("date", "today")).setup();
        shadowOf(getMainLooper()).idle();
        assertTrue(((ImageView) controller.get().findViewById(R.id.image_filter)).getDrawable() instanceof BitmapDrawable);
        // The lifecycle is run to the end so teardown also runs with storage unmounted.
        controller.pause().stop().destroy();
    }

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // Builds and resumes the screen, then advances the clock two seconds so delayed and posted
        // loading completes before anything is read.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Bitmap bitmap(ImageView imageView) {
        // Throws ClassCastException when the view holds no BitmapDrawable, so it is used only
        // where a bitmap must already be shown.
        return ((BitmapDrawable) imageView.getDrawable()).getBitmap();
    }

    // A snap as SaveSnapService leaves it: a JPEG with the alarm's name as EXIF comment
    private static File snap(File file, String name, long time) throws Exception {
        // OlderRingingTest.writeJpeg supplies the image bytes. The EXIF user comment then carries
        // the name the viewer shows, and the modification time sets both the order and the shown
        // time.
        OlderRingingTest.writeJpeg(file);
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_USER_COMMENT, name);
        exif.saveAttributes();
        file.setLastModified(time);
        return file;
    }
}
