/*
 * Rotates a cached camera image, saves it as a JPEG in the public Pictures folder under "Snap Me
 * Up", then tags it and posts a notification. onHandleIntent reads the cache file, the EXIF
 * orientation tag, an extra rotation in degrees and the alarm name from the intent extras. It adds
 * the rotation correction from the settings and sets isDoneGood once the file is written.
 * onDestroy acts on that flag. On success it writes EXIF tags into the new file and posts the
 * success notification. On failure it deletes any partial file and posts the failure notification.
 * Either notification is posted only when the setting allows it, and the cached input is deleted
 * on both paths. Both notifications use SAVE_SNAP_NOTIFICATION_ID, so a new one replaces the one
 * before it.
 */
package com.gardavex.snapmeup.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.gardavex.snapmeup.R;
import com.gardavex.snapmeup.ShowImage;
import com.gardavex.snapmeup.helper.DatabaseHelper;
import com.gardavex.snapmeup.model.SettingData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SaveSnapService extends IntentService {
	private DatabaseHelper databaseHelper;
	private SettingData mSetting;
	
	private Context mContext = this;	
	private File cacheImage;
	private File newImage;
	private int orientationTAG;
	private int adjustOrientationDegree;
	private String alarmName;
	
	/**
	 * Set to true only after the JPEG is written and closed. onDestroy reads it once
	 * onHandleIntent has returned and the service stops.
	 */
	private boolean isDoneGood = false;
	
	public static int SAVE_SNAP_NOTIFICATION_ID = 2;
	
	public SaveSnapService() {
		super("SaveSnapService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		databaseHelper = new DatabaseHelper(mContext);
		
		mSetting = databaseHelper.getSettings();
		mSetting.setContext(mContext);
		
		cacheImage = (File) intent.getExtras().get("image");
		orientationTAG = intent.getIntExtra("orientation", ExifInterface.ORIENTATION_NORMAL);
		adjustOrientationDegree = intent.getIntExtra("degree", 0);
		alarmName = intent.getStringExtra("name");
		
		// For example, ORIENTATION_ROTATE_90 with a degree of 0 and a correction of 90 rotates the
		// image by 180.
		adjustOrientationDegree += mSetting.getRotationCorrection();
		
		try {	
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;

			Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(cacheImage));

			int bitmapWidth = bitmap.getWidth();
			int bitmapHeight = bitmap.getHeight();
			
			Matrix m = new Matrix();
			
			// Any other tag, such as ORIENTATION_ROTATE_180, leaves m as the identity, so neither
			// the degree nor the correction is applied.
			switch(orientationTAG) {
				case ExifInterface.ORIENTATION_NORMAL:
					m.setRotate(0 + adjustOrientationDegree);
				break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					m.setRotate(90 + adjustOrientationDegree);
				break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					m.setRotate(270 + adjustOrientationDegree);
				break;
			}
			
			// A 90 or 270 degree turn swaps the output width and height; the true flag filters the
			// pixels while transforming.
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, m, true);
		
			// Returns null when storage is not mounted or the folder can't be made; onDestroy then
			// reports the save as failed.
			newImage = getOutputMediaFile();
			if (newImage == null)
				return;
			FileOutputStream fos = new FileOutputStream(newImage);
			// A quality of 100 is the highest JPEG quality, which gives the largest file.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
	
			fos.flush(); 
			fos.close();
						
			isDoneGood = true;
		} catch (IOException e) {
			isDoneGood = false;
		}
	}
	
	@Override
	public void onDestroy() {
		if(isDoneGood) {
			try {
				// The tags are written after the stream is closed. If writing them fails, the
				// saved file is deleted.
				ExifInterface exif = new ExifInterface(newImage.getAbsolutePath());
				exif.setAttribute(ExifInterface.TAG_USER_COMMENT, alarmName);
				// The pixels were already rotated above, so the tag is set to normal to keep
				// viewers from turning the image again.
				exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_NORMAL);
				exif.setAttribute(ExifInterface.TAG_MODEL, android.os.Build.MODEL);
				exif.saveAttributes();
			} catch (IOException e1) {
				if(newImage.exists()) {
					newImage.delete();
				}
			}
			
			if(mSetting.getNotification()) {
				createNotificationSaveDoneGood(mContext);
			}			
		} else {
			// newImage is null when getOutputMediaFile failed or when the failure came before it
			// was called.
			if(newImage != null && newImage.exists()) {
				newImage.delete();
			} 
			
			if(mSetting.getNotification()) {
				createNotificationSaveDoneBad(mContext);
			}
		}
		
		// The cached input is removed on both the success and the failure paths.
		if(cacheImage.exists()) {
			cacheImage.delete();
		}
		
		super.onDestroy();
	}
	
	private File getOutputMediaFile() {
		File mediaStorageDir = null;
		
		// To be safe, you should check that the SDCard is mounted
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Snap Me Up");
		}
		
		if(mediaStorageDir != null) {
			if (!mediaStorageDir.exists()){
				// If the folder can't be created, null is returned and the save counts as failed.
				if (!mediaStorageDir.mkdirs()){
					 return null;
				}
			}
		}
		
		// Create a media file name
		File mediaStorageFile;
		File mediaFile = null;
		
		if(mediaStorageDir != null) {
			// Locale.ENGLISH keeps the digits ASCII on any device locale. Names have one-second
			// resolution, so two saves in the same second share the name IMG_yyyyMMdd_HHmmss.jpg
			// and the second overwrites the first.
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
			String mImageName="IMG_"+ timeStamp +".jpg";
			
			mediaStorageFile = new File(mediaStorageDir.getPath() + File.separator + mImageName);
			mediaFile = mediaStorageFile;
		}
		
		return mediaFile;
	}
	
	public static void createNotificationSaveDoneGood(Context mContext) {
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext);
        notificationBuilder.setContentTitle(mContext.getResources().getString(R.string.notification_save_good_title));
        notificationBuilder.setContentText(mContext.getResources().getString(R.string.notification_save_good_text));
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setTicker(mContext.getResources().getString(R.string.notification_save_good_ticker));
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_save_good);
        // The cast requires ic_save_good to be a bitmap drawable; any other drawable type throws
        // ClassCastException.
        notificationBuilder.setLargeIcon(((BitmapDrawable) mContext.getResources().getDrawable(R.drawable.ic_save_good)).getBitmap());
        notificationBuilder.setAutoCancel(true);
        
        // To make it show on lockscreen
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
        	notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        	notificationBuilder.setCategory(Notification.CATEGORY_SERVICE);
        }
        
        Intent mIntent = new Intent(mContext, ShowImage.class);
        
    	mIntent.putExtra("position", 0);
		
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
	    // Building with the parent stack means pressing back from ShowImage leads to its declared
	    // parent activities instead of leaving the app.
	    stackBuilder.addNextIntentWithParentStack(mIntent);
		
		// FLAG_UPDATE_CURRENT with request code 0 makes a matching pending intent take these
		// extras instead of keeping older ones.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		
		notificationBuilder.setContentIntent(resultPendingIntent);
		
		NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	    notificationManager.notify(SAVE_SNAP_NOTIFICATION_ID, notificationBuilder.build());
	}
	
	public static void createNotificationSaveDoneBad(Context mContext) {
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext);
        notificationBuilder.setContentTitle(mContext.getResources().getString(R.string.notification_save_bad_title));
        notificationBuilder.setContentText(mContext.getResources().getString(R.string.notification_save_bad_text));
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setTicker(mContext.getResources().getString(R.string.notification_save_bad_ticker));
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_save_bad);
        notificationBuilder.setLargeIcon(((BitmapDrawable) mContext.getResources().getDrawable(R.drawable.ic_save_bad)).getBitmap());
        notificationBuilder.setAutoCancel(true);
        
        Intent mIntent = new Intent();
		PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, 0, mIntent, 0);
		notificationBuilder.setContentIntent(resultPendingIntent);
		
		// To make it show on lockscreen
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
        	notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        	notificationBuilder.setCategory(Notification.CATEGORY_SERVICE);
        }
		
		NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	    // The failure notification uses the same ID as the success one, so whichever is posted
	    // last replaces the other.
	    notificationManager.notify(SAVE_SNAP_NOTIFICATION_ID, notificationBuilder.build());
	}
}
