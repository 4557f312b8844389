package com.gardavex.snapmeup.camera;

import android.content.Context;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.CountDownTimer;
import android.os.Environment;

import com.gardavex.snapmeup.R;
import com.gardavex.snapmeup.util.Util;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Records video with the camera held by a CameraLoader. The optional timer is started with
 * recording and cancelled on release.
 */
public class VideoLoader {
	public static final int MAX_RECORDING_TIME = 16;
	private MediaRecorder mediaRecorder;
	private boolean isRecording = false;
	private CountDownTimer timer;
	
	public VideoLoader(CountDownTimer timer) {
		this.timer = timer;
	}
	
	/**
	 * These steps follow the order MediaRecorder requires: set the camera, then the sources,
	 * profile, output and preview, and finally prepare.
	 */
	public boolean prepareVideoRecorder(CameraLoader cameraLoader, File outputMediaFile, int sensorDegree) {  	
	    mediaRecorder = new MediaRecorder();
	    
	    // Step 1: Unlock and set camera to MediaRecorder
	    cameraLoader.getCamera().unlock();
	    mediaRecorder.setCamera(cameraLoader.getCamera());
	    
	    // Step 2: Set sources
	    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
	    mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
	    
	    // Step 3: Set a CamcorderProfile
	    CamcorderProfile best = getBestCamcorderProfile(cameraLoader);
	    mediaRecorder.setProfile(best);
	    
	    // Step 4: Set output file
	    mediaRecorder.setOutputFile(outputMediaFile.toString());
	    
	    // Step 5: Set the preview output
	    mediaRecorder.setPreviewDisplay(cameraLoader.getCameraPreview().getHolder().getSurface());
	    
	    // Step 6: Set orientation hint
	    mediaRecorder.setOrientationHint(getSupportVideoRotationDegree(sensorDegree));

	    // Step 7: Prepare configured MediaRecorder
	    try {
	        mediaRecorder.prepare();
	    } catch (IllegalStateException | IOException e) {
	        // The camera is given back to CameraLoader when prepare fails, and the caller must not
	        // start recording.
	        releaseMediaRecorder(cameraLoader);
	        return false;
	    }
	    return true;
	}
	
	public void releaseMediaRecorder(CameraLoader cameraLoader){
		if (mediaRecorder != null) {
			if (isRecording)
				mediaRecorder.stop();   // stop recording; a recorder that never started throws here
			mediaRecorder.reset();   // clear recorder configuration
			mediaRecorder.release(); // release the recorder object
			mediaRecorder = null;
			isRecording = false;
			cameraLoader.getCamera().lock(); // lock camera for later use
			
			if (timer != null)
				timer.cancel();
		}
	}
	
	public void startVideoRecording() {
		mediaRecorder.start();
		isRecording = true;
		
		if (timer != null)
			timer.start();
	}
	
	/**
	 * Prefers 480P, then CIF, and falls back to QUALITY_LOW when the camera has neither.
	 */
	private CamcorderProfile getBestCamcorderProfile(CameraLoader cameraLoader) {
		CamcorderProfile best = CamcorderProfile.get(cameraLoader.getCurrentCameraId(), CamcorderProfile.QUALITY_LOW);

		final int[] mCamcorderProfileList = {CamcorderProfile.QUALITY_480P, CamcorderProfile.QUALITY_CIF};
		for (int profileId : mCamcorderProfileList) {
			if (CamcorderProfile.hasProfile(cameraLoader.getCurrentCameraId(), profileId)) {
				best = CamcorderProfile.get(cameraLoader.getCurrentCameraId(), profileId);
				break;
			}
		}
		return best;
	}
	
	// Get support video rotation degree from sensor degree
	private int getSupportVideoRotationDegree(int sensorDegree) {
		// Brings the angle into the range at most 270, for example 450 becomes 90.
		while (sensorDegree > 270)
			sensorDegree -= 360;
		return sensorDegree;
	}
	
	public boolean isRecording() {
		return isRecording;
	}
	
	/**
	 * Uses the same Pictures subfolder as the photos, with a VID_ prefix and an .mp4 extension.
	 * Returns null when storage is unavailable.
	 */
	public static File getVideoOutputMediaFile(Context context) {
		File mediaStorageDir = null;
		File mediaFile = null;

		// To be safe, you should check that the SDCard is mounted
		// using Environment.getExternalStorageState() before operation.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
		              context.getResources().getString(R.string.app_name));
		}	
		
		if (mediaStorageDir != null && !mediaStorageDir.exists() && !mediaStorageDir.mkdirs())
			mediaFile = null;
		else if (mediaStorageDir != null){
			// Create a media file name
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Util.getCurrentLocale(context)).format(new Date());
			String mediaFileName = mediaStorageDir.getPath() + File.separator + "VID_"+ timeStamp + ".mp4";
			mediaFile = new File(mediaFileName);
		}
	    return mediaFile;
	}
	
	public void setIsRecording(boolean value) {
		isRecording = value;
	}
}
