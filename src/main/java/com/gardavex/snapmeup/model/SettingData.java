/*
 * Holds the user's alarm settings as plain fields with getters and setters, which other classes
 * fill and read. Two methods depend on a Context passed in through setContext, so it must be
 * called before either one: getFavoriteTone checks the stored tone against that Context, and
 * getTextCameraOrientation reads string resources from it.
 */
package com.gardavex.snapmeup.model;

import android.content.Context;
import android.net.Uri;

import com.gardavex.snapmeup.R;
import com.gardavex.snapmeup.util.FileUtil;

public class SettingData {
	
	/**
	 * Sentinel that getFavoriteTone returns when FileUtil.isAudioUriValid rejects the stored tone,
	 * so callers compare against this constant rather than checking for null.
	 */
	public static final Uri NO_TONE = Uri.parse("no_tone");
	
	private boolean progressiveVolume;
	private boolean vibration;
	private Uri favoriteTone;
	private boolean cameraOrientation;
	private boolean faceDetection;
	private boolean amPm;
	private boolean notification;
	// Settings of the older version, read by service/AlarmService and service/SaveSnapService
	private boolean alarmRepeat;
	private boolean autoDream;
	private int rotationCorrection;
	
	private Context mContext;
	
	public boolean getProgressiveVolume(){
		return progressiveVolume;
	}
	
	public boolean getVibration(){
		return vibration;
	}
	
	public Uri getFavoriteTone() {
		// The check runs on every read, not when the tone is set, so a tone that becomes unusable
		// after setFavoriteTone is reported as NO_TONE while the stored field stays unchanged.
		return FileUtil.isAudioUriValid(this.mContext, this.favoriteTone) ? this.favoriteTone : NO_TONE;
	}

	public boolean getCameraOrientation(){
		return cameraOrientation;
	}
	
	public boolean getFaceDetection() {
		return faceDetection;
	}

	public boolean getAmPm(){
		return amPm;
	}

	public boolean getNotification(){
		return notification;
	}

	public boolean getAlarmRepeat(){
		return alarmRepeat;
	}

	public boolean getAutoDream(){
		return autoDream;
	}

	public int getRotationCorrection(){
		return rotationCorrection;
	}
	
	public void setContext(Context context){
		this.mContext = context;
	}
	
	public void setProgressiveVolume(boolean value){
		progressiveVolume = value;
	}
	
	public void setVibration(boolean value){
		vibration = value;
	}
	
	public void setFavoriteTone(Uri tone) {
		this.favoriteTone = tone;
	}
	
	public void setCameraOrientation(boolean value){
		cameraOrientation = value;
	}

	public void setFaceDetection(boolean value){
		faceDetection = value;
	}

	public void setAmPm(boolean value){
		amPm = value;
	}
	
	public void setNotification(boolean value){
		notification = value;
	}

	public void setAlarmRepeat(boolean value){
		alarmRepeat = value;
	}

	public void setAutoDream(boolean value){
		autoDream = value;
	}

	public void setRotationCorrection(int value){
		rotationCorrection = value;
	}

	public String getTextCameraOrientation(){
		String textCamera;
		
		// A true value means the front camera and gives camera_orientation_front; false gives
		// camera_orientation_back.
		if (cameraOrientation){
			textCamera = mContext.getResources().getString(R.string.camera_orientation_front);
		} else {
			textCamera = mContext.getResources().getString(R.string.camera_orientation_back);
		}
		
		return textCamera;
	}
}
