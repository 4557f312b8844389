/*
 * Manages one android.hardware.Camera from opening to release: it finds the front and back camera
 * ids, opens the current one, sets the preview's display orientation, places a CameraPreview into
 * the given container, and later undoes all of that. While a camera is loaded it also listens to
 * the accelerometer and reduces the device tilt to sensorDegree, a value of 0, 90 or 270 that
 * depends on which camera is open. Callers set currentCameraId, for example from
 * getDefaultCameraId, before loadCamera, and releaseCamera undoes loadCamera. turnCamera switches
 * sides, and getSnapOutputMediaFile builds timestamped JPEG paths in the public Pictures folder.
 */
package com.gardavex.snapmeup.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Environment;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.gardavex.snapmeup.R;
import com.gardavex.snapmeup.model.SettingData;
import com.gardavex.snapmeup.util.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CameraLoader implements SensorEventListener {
	
	/**
	 * Each stays -1 when no camera of that facing exists, so on a device with a single back camera
	 * frontCameraId remains -1.
	 */
	private int frontCameraId = -1;
	private int backCameraId = -1;
	/**
	 * Holds 0 until setCurrentCameraId or turnCamera changes it.
	 */
	private int currentCameraId;
	/**
	 * The rotation computed in setCameraDisplayOrientation before the front-camera mirror step, so
	 * it differs from the value passed to setDisplayOrientation.
	 */
	private int exifDegree;
	/**
	 * The tilt range last recorded, and sensorDegree changes only when a reading moves into a
	 * different range.
	 */
	private int orientationTag;
	private int sensorDegree;
	/**
	 * Snapshot taken by fixSensorDegree, which later tilt changes leave alone.
	 */
	private int fixedSensorDegree;
	
	private CameraPreview cameraPreview;
	private Camera mCamera;
	private ViewGroup cameraBox;
	
	private Camera.FaceDetectionListener faceDetectionListener = null;
	private SensorManager sensorManager;
	private Activity mActivity;
	private Context mContext;
	
	public CameraLoader(Activity activity, ViewGroup cameraBox, Camera.FaceDetectionListener faceDetectionListener) {
		this.mActivity = activity;
		this.mContext = activity;
		
		this.cameraBox = cameraBox;
		this.faceDetectionListener = faceDetectionListener;
		sensorManager = (SensorManager) mActivity.getSystemService(Activity.SENSOR_SERVICE);
		
		setFrontBackCameraId();
	}
	
	private static final int ORIENTATION_NORMAL = 0;
	private static final int ORIENTATION_LEFT = 1;
	private static final int ORIENTATION_RIGHT = 2;
	
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	public void onSensorChanged(SensorEvent event) {
		// Dung synchronized block de dam bao an toan ve ordering
		synchronized (this) {
			
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				// An x reading within ±4 m/s² counts as upright, and either sign of y resets the
				// state to normal with 0 degrees.
				if (event.values[0] < 4 && event.values[0] > -4) {
					if (event.values[1] > 0 && orientationTag != ORIENTATION_NORMAL) {
						orientationTag = ORIENTATION_NORMAL;
						sensorDegree = 0;
					} else if (event.values[1] < 0 && orientationTag != ORIENTATION_NORMAL) {
						orientationTag = ORIENTATION_NORMAL;
						sensorDegree = 0;
					}
				} else {
					// A sideways state needs |x| at least 4 and |y| under 4, so when both exceed 4
					// the previous state stays. Positive x gives 270 on the back camera and 90 on
					// the front, and negative x gives the reverse.
					if (event.values[1] < 4 && event.values[1] > -4) {
						if (event.values[0] > 0 && orientationTag != ORIENTATION_LEFT) {
							orientationTag = ORIENTATION_LEFT;
							sensorDegree = isFrontCameraOpen() ? 90 : 270;
						} else if (event.values[0] < 0 && orientationTag != ORIENTATION_RIGHT) {
							orientationTag = ORIENTATION_RIGHT;
							sensorDegree = isFrontCameraOpen() ? 270 : 90;
						}
					}
				}
			}
		} // end synchronized(this)
	}
	
	private void setSensorListener() {
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
	}
	
	private void removeSensorListener() {
		sensorManager.unregisterListener(this);
	}
	
	// This method is used to load camera to the syatem
	public void loadCamera() {
		// getCamera returns null when opening fails, in which case no preview is added and no
		// sensor listener is registered.
		mCamera = getCamera(currentCameraId);

		if (mCamera != null) { 
			// Create CameraPreview
			setCameraDisplayOrientation();
			cameraPreview = new CameraPreview(mContext, mCamera, faceDetectionListener);
			cameraBox.addView(cameraPreview);
			setSensorListener();
		}   
	}
	
	// Change the camera to front camera or back camera
	public void turnCamera() {
		// The open camera is released before the other one is opened.
		releaseCamera();				
		// Leaving the front camera picks backCameraId, anything else picks frontCameraId, which is
		// -1 when the device has none.
		currentCameraId = isFrontCameraOpen() ? backCameraId : frontCameraId;
		// The same tilt gives the opposite degree on the other camera (90 versus 270), and
		// onSensorChanged sets it again only when the tilt changes.
		sensorDegree = (360 - sensorDegree) % 360;
		loadCamera();
	}
	
	// Release camera
	public void releaseCamera() {
		// A second call finds mCamera null and does nothing.
		if (mCamera != null) {				
			mCamera.stopPreview();		            
			mCamera.setPreviewCallback(null);
			cameraPreview.getHolder().removeCallback(cameraPreview);
			// Face detection is stopped only if the preview started it, and exceptions from
			// stopping are ignored so release still runs.
			if (cameraPreview.isFaceDetectionStarted()) {
				try {
					mCamera.stopFaceDetection();
					mCamera.setFaceDetectionListener(null);
				} catch (Exception e) {}
			}
			mCamera.release();
			mCamera = null;
			// Removes the preview view and the accelerometer listener that loadCamera added.
			cameraBox.removeView(cameraPreview);
			removeSensorListener();
		}
	}
	
	// This method will open the camera by the current camera id
	private Camera getCamera(int cameraId) {
		Camera camera = null;
		
		try {
			camera = Camera.open(cameraId);
		} catch (RuntimeException e) {	
			camera = null;
		} 

	    return camera;
	}
	
	private void setFrontBackCameraId() {
		int id;
		CameraInfo info = new CameraInfo();
		
		// When several cameras share a facing, the highest id wins because later matches overwrite
		// earlier ones.
		for (int i = 0, count = Camera.getNumberOfCameras(); i < count; i++) {
			id = i;
			Camera.getCameraInfo(id, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
				frontCameraId = id;
			else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
				backCameraId = id;
		}
	}
	
	@SuppressLint("NewApi")
	private void setCameraDisplayOrientation() {
	    CameraInfo info = new Camera.CameraInfo();
	    Camera.getCameraInfo(currentCameraId, info);
	    // For a back camera with sensor orientation 90 in portrait (rotation 0), the result is (90
	    // - 0 + 360) % 360 = 90. A front camera with orientation 270 gives 270, kept as
	    // exifDegree, then mirrored to (360 - 270) % 360 = 90 for the display.
	    int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
	    int degrees = 0;
	    switch (rotation) {
	        case Surface.ROTATION_0: degrees = 0; break;
	        case Surface.ROTATION_90: degrees = 90; break;
	        case Surface.ROTATION_180: degrees = 180; break;
	        case Surface.ROTATION_270: degrees = 270; break;
	    }

	    int result;
	    int temp;
	    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
	        result = (info.orientation + degrees) % 360;
	        temp = result;
	        result = (360 - result) % 360;  // compensate the mirror
	    } else {  // back-facing
	        result = (info.orientation - degrees + 360) % 360;
	        temp = result;
	    }
	    exifDegree = temp;
	    mCamera.setDisplayOrientation(result);
	}
	
	public Camera getCamera() {
		return mCamera;
	}
	
	public SurfaceView getCameraPreview() {
		return cameraPreview;
	}
	
	public int getCurrentCameraId() {
		return currentCameraId;
	}
	
	public int getFrontCameraId() {
		return frontCameraId;
	}
	
	// depend on Setting to get the camera id
	public int getDefaultCameraId(SettingData setting) {
		// If not have front camera or setting is using back camera
		return (!setting.getCameraOrientation() || frontCameraId == -1) ? backCameraId : frontCameraId;
	}
	
	public int getExifDegree() {
		return exifDegree;
	}
	
	public int getSensorDegree() {
		return sensorDegree;
	}
	
	public int getFixedSensorDegree() {
		return fixedSensorDegree;
	}
	
	public boolean isFrontCameraOpen() {
		return (currentCameraId == frontCameraId);
	}
	
	/**
	 * Returns null when external storage is not mounted or the app folder cannot be created,
	 * otherwise a path like Pictures/<app name>/IMG_yyyyMMdd_HHmmss.jpg. The file itself is not
	 * created here, and two calls in the same second give the same path.
	 */
	public File getSnapOutputMediaFile() {
		File mediaStorageDir = null;
		File mediaFile = null;

		// To be safe, you should check that the SDCard is mounted
		// using Environment.getExternalStorageState() before operation.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
		              mContext.getResources().getString(R.string.app_name));
		}	
		
		if (mediaStorageDir != null && !mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
			mediaFile = null;
		}
		else if(mediaStorageDir != null){
			// Create a media file name
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Util.getCurrentLocale(mContext)).format(new Date());
			String mediaFileName = mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg";
			mediaFile = new File(mediaFileName);
		}
	    return mediaFile;
	}
	
	// If true, the camera will support face detection
	public boolean isFaceDetectionAvailable() {
		// Asks the open camera's parameters and reports false when no camera is open.
		return (mCamera != null) ? (mCamera.getParameters().getMaxNumDetectedFaces() > 0) : false;
	}
	
	// Set current camera id
	public void setCurrentCameraId(int currentCameraId) {
		this.currentCameraId = currentCameraId;
	}
	
	/**
	 * Later sensor events update sensorDegree but leave this copy unchanged until the next call.
	 */
	public void fixSensorDegree() {
		this.fixedSensorDegree = this.sensorDegree;
	}
}
