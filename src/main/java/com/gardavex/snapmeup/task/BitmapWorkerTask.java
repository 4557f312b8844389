/*
 * Decodes image files off the main thread, or a thumbnail for .mp4 files, and puts the result into
 * an ImageView scaled down to the screen or to one cell of a three-column grid. loadBitmap gives
 * the view a placeholder drawable that holds the running task. cancelPotentialWork and
 * onPostExecute read that placeholder back to skip duplicate loads, cancel loads for another path,
 * and ignore results for a view that has since been given another task. Still images are decoded
 * in two passes: first bounds only, to choose a power-of-two sample size, then the pixels, which
 * are finally turned to match their EXIF orientation.
 */
package com.gardavex.snapmeup.task;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.gardavex.snapmeup.R;
import com.gardavex.snapmeup.util.Util;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
	
	//	constants declaration
	
	public static final int BITMAP_TYPE_NORMAL = 0;
	public static final int BITMAP_TYPE_SQUARED = 1;
	
	//	declare variables
	
	private final WeakReference<ImageView> imageViewReference;
	/**
	 * The target size for sampling, fixed in the constructor from the display size or from the
	 * grid cell size.
	 */
	private int wantedType, sampleWidth, sampleHeight;
    /**
     * Set only when doInBackground starts, so until then cancelPotentialWork sees null and treats
     * the task as a different load.
     */
    private String filePath;
    private Activity mActivity;
    private Context mContext;
    
    //	constructors
    
    public BitmapWorkerTask(Activity activity, ImageView imageView, int type) {
    	this.mActivity = activity;
    	this.mContext = activity;
        wantedType = type;
        imageViewReference = new WeakReference<ImageView>(imageView);
        
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        
        switch (wantedType){
        	case BITMAP_TYPE_NORMAL:
        		this.sampleWidth  = displaymetrics.widthPixels;
        		this.sampleHeight = displaymetrics.heightPixels;
        		break;
        	case BITMAP_TYPE_SQUARED:
        		
        		//	margins and spacing around the grid cells, converted from dp
        		int borderMargin = Util.convertDPtoPX(activity, 12) * 2;
        		int vertMargin = Util.convertDPtoPX(activity, 4) * 6;
        		
        		// Example: on a 1080 px wide screen where 12 dp and 4 dp convert to 36 and 12 px,
        		// 1080 - 72 - 72 = 936 px is left, so each cell is 312 x 312.
        		int screenWidthAvailable = displaymetrics.widthPixels - borderMargin - vertMargin;
        		
                this.sampleWidth = (int) (screenWidthAvailable / 3.0);		// three cells per row
                this.sampleHeight = this.sampleWidth;
        		break;
        }
    }

    // Decode image in background.
    @Override
    protected Bitmap doInBackground(String... params) {
    	this.filePath = params[0];
    	
    	Bitmap bitmap;
    	
    	if(isFileMp4(this.filePath)){
    		bitmap = decodeVideoBitmapFromResource(this.filePath);
    	} else {
    		bitmap = decodeSampledBitmapFromResource(this.filePath, this.sampleWidth, this.sampleHeight);
		}
    	
    	return bitmap;
    }

    // Once complete, see if ImageView is still around and set bitmap.
    @Override
    protected void onPostExecute(Bitmap bitmap) {
    	// A cancelled task's bitmap is dropped even if decoding finished.
    	if (isCancelled()) {
            bitmap = null;
        }

    	if (bitmap != null) {
    		ImageView imageView = imageViewReference.get();
    		BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
    		
    		// The image is set only if the view still shows this task's placeholder; a view reused
    		// for another path would otherwise get this older picture.
    		if (this == bitmapWorkerTask && imageView != null) {
    			imageView.setImageBitmap(bitmap);
    		}
    	}
    }
    
    public static void loadBitmap(Activity activity, ImageView imageView, int type, String path) {
        if (cancelPotentialWork(path, imageView)) {

            final BitmapWorkerTask task = new BitmapWorkerTask(activity, imageView, type);
            final BitmapWorkerDrawable asyncDrawable =
                    task.new BitmapWorkerDrawable(task, activity.getResources().getColor(R.color.blackalpha));

            // The placeholder must be set before execute, since later calls and onPostExecute find
            // this task through it.
            imageView.setImageDrawable(asyncDrawable);
            task.execute(path);
        }
    }
    
    private static boolean cancelPotentialWork(String filePath, ImageView imageView) {
    	boolean shouldStart = true;
    	
    	//	get bitmap worker task information attached to image view
    	final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

    	if (bitmapWorkerTask != null) {
    		final String bitmapData = bitmapWorkerTask.filePath;
    		
    		//	Set false if task already started to prohibit duplication task
    		if (bitmapData != null && bitmapData.equals(filePath)){
    			shouldStart = false;
    		} else {
    			// A different path means the view was reused, so the old load is cancelled with
    			// interruption allowed.
    			bitmapWorkerTask.cancel(true);
    			shouldStart = true;
    		}
    	}
    	
    	return shouldStart;
    }

    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
    	if (imageView != null) {
    		final Drawable drawable = imageView.getDrawable();
    		
    		if (drawable instanceof BitmapWorkerDrawable) {
    			final BitmapWorkerDrawable asyncDrawable = (BitmapWorkerDrawable) drawable;
    			return asyncDrawable.getBitmapWorkerTask();
    		}
    	}

    	// No view, or a drawable that is not a placeholder, means no load is pending.
    	return null;
    }
    
    public static Bitmap decodeSampledBitmapFromResource(String pathName, int reqWidth, int reqHeight) {
    	//	First decode with inJustDecodeBounds=true to check dimensions
    	final BitmapFactory.Options options = new BitmapFactory.Options();
    	options.inJustDecodeBounds = true;
    	// With inJustDecodeBounds set, this call returns no bitmap and only fills outWidth and
    	// outHeight.
    	BitmapFactory.decodeFile(pathName, options);
    	
    	//	calculate inSampleSize
    	options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
    	
    	//	decode bitmap with inSampleSize set
    	options.inJustDecodeBounds = false;
    	options.inPreferredConfig= Bitmap.Config.ARGB_8888;
    	Bitmap decodedBitmap = BitmapFactory.decodeFile(pathName, options);
    	
    	//	rotate the bitmap according to its EXIF orientation
    	return getRotatedBitmapFromExif(pathName, decodedBitmap);
    }
    
    public static Bitmap decodeVideoBitmapFromResource(String pathName) {
    	// MINI_KIND asks for a small thumbnail, and the result goes back without any EXIF
    	// rotation.
    	Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(pathName, MediaStore.Images.Thumbnails.MINI_KIND);
    	
    	return bitmap;
    }
    
    public static Bitmap getRotatedBitmapFromCamera(Bitmap inputBitmap, int rotation, boolean isFrontCamera){
    	int inputBitmapWidth = inputBitmap.getWidth();
    	int inputBitmapHeight = inputBitmap.getHeight();
    	
    	Matrix m = new Matrix();
    	// The rotation comes first and the mirror after it, so for the front camera the flip acts
    	// on the already rotated image; swapping the two would change the result for 90 and 270
    	// degrees.
    	m.postRotate(rotation);
    	
    	if (isFrontCamera)
    		m.postScale(-1, 1);
    	
    	return Bitmap.createBitmap(inputBitmap,0, 0, inputBitmapWidth, inputBitmapHeight, m, true);
    }
    
    private static Bitmap getRotatedBitmapFromExif(String pathName, Bitmap bitmap){
    	try {
			ExifInterface exif = new ExifInterface(pathName);
	        // A missing tag reads as 1, the normal orientation, and the bitmap is then returned
	        // unchanged.
	        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
	        
	        // A null bitmap, from a failed decode, is returned as it is.
	        if (orientation != 1 && bitmap != null){
	        	
	        	Matrix m = new Matrix();
	        	
	        	switch (orientation){
		        	case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
		        		m.setScale(-1,1);
		        		break;
		        	case ExifInterface.ORIENTATION_ROTATE_180:
		        		m.setRotate(180);
		        		break;
		        	case ExifInterface.ORIENTATION_FLIP_VERTICAL:
		        		// A vertical flip is built as a 180 degree turn followed by a horizontal
		        		// mirror, which gives the same result.
		        		m.setRotate(180);
		        		m.postScale(-1,1);
		        		break;
		        	case ExifInterface.ORIENTATION_TRANSPOSE:
		        		m.setRotate(90);
		        		m.postScale(-1,1);
		        		break;
		        	case ExifInterface.ORIENTATION_ROTATE_90:
		        		m.setRotate(90);
		        		break;
		        	case ExifInterface.ORIENTATION_TRANSVERSE:
		        		m.setRotate(-90);
		        		m.postScale(-1,1);
		        		break;
		        	case ExifInterface.ORIENTATION_ROTATE_270:
		        		m.setRotate(-90);
		        		break;
	        	}
	        	
	        	// createBitmap shifts the transformed image back into positive coordinates, so
	        	// mirrors and rotations about the origin still yield a whole bitmap.
	        	return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
	        }
		} catch (IOException e) { }
		
		// An unreadable EXIF block leaves the decoded bitmap as it is.
		return bitmap;
    }
    
    public static boolean isFileMp4(String pathName){
    	// Compares the text after the last dot, case-sensitively: "clip.mp4" is true, "clip.MP4"
    	// is false, and a name without a dot is compared whole.
    	return (pathName.substring(pathName.lastIndexOf('.') + 1).equals("mp4")) ? true : false;
    }
    
    public static boolean isFileRes(String pathName){
    	// True for the marker of the bundled default dream picture, which is no file.
    	return "image_default_dream.res".equals(pathName);
    }
    
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight){
    	//	get raw height and width of image
    	final int height = options.outHeight;
    	final int width = options.outWidth;
    	int inSampleSize = 1;
    	
    	// Example: a 4000 x 3000 photo for a 312 x 312 cell halves to 2000 x 1500. The loop
    	// doubles the sample size to 2, 4 and 8, and stops when 1500 / 8 = 187 is no longer above
    	// 312, so the decoded image is about 500 x 375.
    	if(height > reqHeight || width > reqWidth){
    		final int halfHeight = height / 2;
    		final int halfWidth = width / 2;
    		
    		//	double inSampleSize while both halved sides stay larger than requested
    		while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
    			inSampleSize *= 2;
    		}
    	}
    	
    	return inSampleSize;
    }
    
    /**
     * A placeholder colour drawable whose only extra duty is to carry the task loading into its
     * view; loadBitmap creates it through task.new.
     */
    private class BitmapWorkerDrawable extends ColorDrawable {
        private WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public BitmapWorkerDrawable(BitmapWorkerTask bitmapWorkerTask , int color) {
            super(color);
            bitmapWorkerTaskReference =
                new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }
}
