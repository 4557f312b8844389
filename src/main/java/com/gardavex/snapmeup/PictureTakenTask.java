/*
 * Saves a captured picture's bytes as a timestamped JPEG in a public pictures folder, off the UI
 * thread, then tags it and returns to the home screen. The constructor picks the target file up
 * front, and doInBackground writes the bytes there. onPostExecute runs on the main thread: it adds
 * the alarm name and device model to the EXIF data, starts Home in a fresh task and finishes the
 * calling activity. A null file, from unmounted storage or a failed mkdirs, skips writing and
 * tagging, but the activity is still closed.
 */
package com.gardavex.snapmeup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PictureTakenTask extends AsyncTask<Void, Void, Void> {
	private byte[] mData;
	private File mImage;
	private String alarmName;
	private Activity mActivity;
	private Context mContext;

	public PictureTakenTask(Context c, byte[] data, String alarmName) {
		// The Context must be an Activity, or this cast throws ClassCastException when the task is
		// built.
		this.mActivity = (Activity) c;
		this.mContext = c;
		this.mData = data;
		this.alarmName = alarmName;
		// The name is fixed here, so its timestamp is the task's creation time, not the write
		// time.
		this.mImage = getOutputMediaFile();		
	}
	
	@Override
	protected Void doInBackground(Void... none) {
		// no storage available, nothing to write
		if (this.mImage == null) {
			return null;
		}
		FileOutputStream fos;
		 try {
			fos = new FileOutputStream(this.mImage);
			fos.write(this.mData);
	        fos.close();       
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}		 
		return null;
	}
	
	@Override 
	protected void onPostExecute(Void none) {
		// update exif 
		if (this.mImage != null) {
			try {
				ExifInterface exif = new ExifInterface(this.mImage.getAbsolutePath());
				exif.setAttribute(ExifInterface.TAG_USER_COMMENT, this.alarmName);
				exif.setAttribute(ExifInterface.TAG_MODEL, Build.MODEL);
				exif.saveAttributes();
			} catch (IOException e) {
			}
		}
		// close activity
		Intent closeIntent = new Intent(mContext, Home.class);
		// CLEAR_TASK only works together with NEW_TASK, which clears the existing task so Home
		// becomes its root.
		closeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		closeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mActivity.startActivity(closeIntent);
		mActivity.finish();
	}
	
	private File getOutputMediaFile(){
	    File mediaStorageDir = null;
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
	                  Environment.DIRECTORY_PICTURES), "Snap me up");
	    }
	    
	    File mediaFile = null;     
	    // Create the storage directory if it does not exist
	    if (mediaStorageDir != null){	    	
	    	if (! mediaStorageDir.exists()){
	    		if (! mediaStorageDir.mkdirs()){
	    			return mediaFile;
	    		}
	    	}
	    }

	    // Create a media file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
	    // The directory is still null only when storage is not mounted, and then null is returned.
	    if (mediaStorageDir != null){
	    	String filename = mediaStorageDir.getPath() + File.separator + "IMG_"+ timeStamp + ".jpg";
	    	mediaFile = new File(filename);
	    }		    
	    return mediaFile;
	}
}
