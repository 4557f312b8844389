package com.gardavex.snapmeup;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * The BitmapWorkerTask class loads and processes an image from another thread. This prevents any
 * stuttering of the UI
 */
public class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {

    // Values for the different bitmap possible render types
    private static final int BITMAP_TYPE_NORMAL = 1;
    private static final int BITMAP_TYPE_SQUARED = 2;

    // Reference to the ImageView of the bitmap
    private final WeakReference<ImageView> imageViewReference;

    // Render type of the ImageView
    private final int mType;

    // Context to calculate the size of the screen
    private Activity mActivity;

    // Reference to the file path of the bitmap
    private String filePath;

    // New dimensions to which the bitmap will resize depending on the render type
    private int sampleWidth;
    private int sampleHeight;

    /**
     * Constructor for the BitmapWorkerTask
     */
    public BitmapWorkerTask(int type, ImageView imageView, Activity activity) {
        mActivity = activity;
        // Types other than 1 and 2 leave both sample sizes at 0, so no downsampling is applied.
        mType = type;
        imageViewReference = new WeakReference<>(imageView);
        if (type == BITMAP_TYPE_NORMAL) {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            sampleWidth = displaymetrics.widthPixels;
            sampleHeight = displaymetrics.heightPixels;
        } else if (type == BITMAP_TYPE_SQUARED) {
            // Squared images are sampled for an 80 by 80 target.
            sampleWidth = 80;
            sampleHeight = 80;
        }
    }

    /**
     * Task running in the background, here it is decoding downsampled bitmap
     */
    @Override
    protected Bitmap doInBackground(String... params) {
        // Recorded so cancelPotentialWork can tell whether a new request is for the same file.
        filePath = params[0];
        return decodeSampledBitmapFromResource(params[0], sampleWidth, sampleHeight);
    }

    /**
     * Set the bitmap to the view if this task is still the one linked to it
     */
    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A cancelled task never sets its bitmap, even if decoding finished.
        if (isCancelled()) {
            bitmap = null;
        }
        if (bitmap != null) {
            ImageView imageView = imageViewReference.get();
            BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
            // The view may have been reused for another image; only the task in its placeholder
            // may set the bitmap.
            if (this == bitmapWorkerTask && imageView != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Function to resize bitmap from a file
     *
     * @param pathName  File path of the bitmap
     * @param reqWidth  Requested bitmap width
     * @param reqHeight Requested bitmap height
     */
    public static Bitmap decodeSampledBitmapFromResource(String pathName,
                                                         int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image size without allocating pixels, which the sample
        // size is computed from.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(pathName, options);

        // Correct the image rotation if it was not taken in portrait mode
        try {
            ExifInterface exif = new ExifInterface(pathName);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Matrix m = new Matrix();
            switch (orientation) {
                case ExifInterface.ORIENTATION_NORMAL:
                    // Leave the matrix untouched
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    m.setRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    m.setRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    m.setRotate(-90);
                    break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    m.setScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    m.setRotate(180);
                    m.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    m.setRotate(90);
                    m.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    m.setRotate(-90);
                    m.postScale(-1, 1);
                    break;
            }
            // If decoding fails the bitmap is null, and null is returned.
            return bitmap == null ? null : Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        } catch (IOException e) {
            // If the orientation tag cannot be read, the decoded bitmap is returned unrotated.
            return bitmap;
        }
    }

    /**
     * Calculate the new bitmap sample size
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // The sample size stays a power of two and grows while both halved sides are still larger
        // than requested; for 4000 by 3000 into 1080 by 1920, 2000 by 1500 gives size 1 then
        // stops, since 1500 is not above 1920.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Cancel the async task if the image is loaded with new data
     */
    public static boolean cancelPotentialWork(String filePath, ImageView imageView) {

        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        if (bitmapWorkerTask != null) {
            final String bitmapData = bitmapWorkerTask.filePath;
            // A task for a different file is cancelled; a task already loading the same file is
            // kept and no new work is needed.
            if (bitmapData == null || !bitmapData.equals(filePath)) {
                bitmapWorkerTask.cancel(true);
            } else {
                return false;
            }
        }
        // True means the caller should start a new task for this view.
        return true;
    }

    /**
     * Return the BitmapWorkerTask to the right ImageView
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            // Only a BitmapWorkerDrawable placeholder links a view to a task; any other drawable
            // means no task is pending.
            if (drawable instanceof BitmapWorkerDrawable) {
                final BitmapWorkerDrawable asyncDrawable = (BitmapWorkerDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }
}
