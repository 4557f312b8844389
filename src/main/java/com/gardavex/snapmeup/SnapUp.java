/*
 * Shows a ringing alarm's screen with a live camera preview, and dismisses the alarm through a
 * selfie. onCreate takes a wakelock, loads settings and purchase state, sets up the banner and
 * interstitial ads, reads the alarm from the launching intent and starts the wake helper. Each
 * onResume checks permissions and opens the chosen camera through LoadCamera. The CameraPreview
 * surface callbacks then size the preview, enable face detection and arm the buttons, and onPause
 * releases all of it. Snapping is allowed once a face is seen or detection is off. The JPEG is
 * written to the external cache on a background task and handed to SaveSnapService with
 * orientation data, before the wake helper dismisses.
 */
package com.gardavex.snapmeup;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.Face;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardavex.snapmeup.helper.DatabaseHelper;
import com.gardavex.snapmeup.helper.WakeHelper;
import com.gardavex.snapmeup.model.AlarmRecord;
import com.gardavex.snapmeup.model.PurchaseData;
import com.gardavex.snapmeup.model.SettingData;
import com.gardavex.snapmeup.service.SaveSnapService;
import com.gardavex.snapmeup.util.PermissionUtil;
import com.gardavex.snapmeup.util.Util;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SnapUp extends Activity implements SensorEventListener {

	private Activity mActivity = this;
	private Context mContext = this;
	/**
	 * Gates the snap button. It is set true by the first detected face, or when face detection is
	 * off or unsupported. Nothing in this class sets it back to false, so switching cameras keeps
	 * it.
	 */
	private boolean faceDetected = false;

	// Object
	private AlarmRecord myAlarm;
	private SettingData mSetting;
	private PurchaseData mPurchase;
	private DatabaseHelper databaseHelper;

	// Camera Variable
	private int currentCameraId;
	/**
	 * Rotation passed to Camera.Parameters.setRotation for the current camera, forwarded to
	 * SaveSnapService as "degree".
	 */
	private int adjustOrientationDegree;
	/**
	 * Starts from the saved setting; the turn button flips it for this screen only, without
	 * writing it back to the settings.
	 */
	private boolean useFrontCamera;
	private Camera mCamera;
	private List<Camera.Size> mSupportedPreviewSizes;
	private Camera.Size mPreviewSize;
	private Camera.Size mPictureSize;
	/**
	 * -1 means no camera of that facing was found; when several cameras share a facing, the
	 * highest id wins.
	 */
	private int frontCameraId = -1;
	private int backCameraId = -1;

	// UI
	private CameraPreview mPreview;
	/**
	 * Holder of the current CameraPreview, reassigned each time LoadCamera builds a new preview.
	 */
	private SurfaceHolder mHolder;
	private FrameLayout previewBox;
	private RelativeLayout cameraLoaderView;
	private ImageView cameraLoader;
	private RelativeLayout saveImageLoaderView;
	private ImageView saveImageLoader;
	private RelativeLayout boxSnap;
	private ImageButton snapButton;
	private ImageButton turnButton;

	private ImageView faceImage;

	private ViewGroup bigLayout;

	// Interface
	private boolean toastNoFace = true;
	private RelativeLayout thingRememberLayout;

	private WakeHelper wakeHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The wake helper is created first and takes the wakelock before anything else is set up.
		wakeHelper = new WakeHelper(mActivity);

		wakeHelper.acquireWakelock();

		setContentView(R.layout.activity_snap_up);

		databaseHelper = new DatabaseHelper(mContext);
		// Settings must be loaded before initialize, which reads the preferred camera from them.
		mSetting = databaseHelper.getSettings();
		mSetting.setContext(mContext);

		mPurchase = databaseHelper.getPurchases();

		// AdMob
		mAdView = (AdView) findViewById(R.id.snapup_adview);
		// The premium flag goes to both ad loaders together with their listeners.
		Util.loadAdvertise(mContext, mAdView, adLST, mPurchase.getPremium());
		mInterstitialAd = new InterstitialAd(mContext);

		Util.loadInterAdvertise(mContext, getResources().getString(
				R.string.snapup_interstitial_ad_unit_id), mInterstitialAd,
				interAdLST, mPurchase.getPremium());

		// initialize must come before initWakeHelper: it reads the alarm and finds the reminder
		// layout that the helper is filled with.
		initialize();
		initWakeHelper();
	}

	private AdView mAdView;

	@Override
	protected void onResume() {
		super.onResume();
		mAdView.resume();
		checkTakePictureAndPhoneStatePermission();
		// The accelerometer feeds orientationTAG only while the activity is in the foreground.
		sensorManager.registerListener(this,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	protected void onPause() {
		mAdView.pause();
		// Releasing here frees the camera and also detaches the preview view, so the next resume
		// builds a fresh one.
		releaseCamera();
		sensorManager.unregisterListener(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mAdView.destroy();
		// Sound and vibration are stopped before the wakelock is released.
		wakeHelper.stopMediaPlayer();
		wakeHelper.stopVibration();
		wakeHelper.releaseWakelock();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed, so the alarm screen cannot be left with the back key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// do nothing.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private AdListener adLST = new AdListener() {
		@Override
		public void onAdLoaded() {
			super.onAdLoaded();
			// Once a banner is shown, the snap box and reminder layout are lifted by the ad's
			// bottom margin so the banner does not cover them.
			Util.setMargins(mContext, boxSnap, 0, 0, 0,
					Util.getAdMarginBottom(mContext));
			Util.setMargins(mContext, thingRememberLayout, 0, 0, 0,
					Util.getAdMarginBottom(mContext));
		}
	};

	// //
	// ///Ad Google
	private InterstitialAd mInterstitialAd;

	private AdListener interAdLST = new AdListener() {
		@Override
		public void onAdClosed() {
			// The interstitial is handed to the wake helper; closing it is what finishes this
			// activity.
			finish();
		}
	};

	// ///
	// ////FUNCTION
	// //
	private void initialize() {

		// Get Alarm
		myAlarm = getIntent().getBundleExtra("alarmBundle").getParcelable(
				"alarm");
		myAlarm.setContext(mContext);

		// Readying Setting
		useFrontCamera = mSetting.getCameraOrientation();

		// Component Set
		bigLayout = (ViewGroup) findViewById(R.id.big_layout);

		thingRememberLayout = (RelativeLayout) findViewById(R.id.awake_thing_remember);

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		previewBox = (FrameLayout) findViewById(R.id.preview_box);
		cameraLoaderView = (RelativeLayout) findViewById(R.id.layout_camera_loader);
		saveImageLoaderView = (RelativeLayout) findViewById(R.id.layout_save_image_loader);
		cameraLoader = (ImageView) findViewById(R.id.imageview_camera_loader);
		saveImageLoader = (ImageView) findViewById(R.id.imageview_save_image_loader);

		boxSnap = (RelativeLayout) findViewById(R.id.layout_snap_box);
		snapButton = (ImageButton) findViewById(R.id.button_snap);
		turnButton = (ImageButton) findViewById(R.id.button_turn_camera);
		// Until a preview surface exists, the snap button just dismisses. surfaceCreated swaps in
		// snapLST, and releaseCamera clears both listeners.
		snapButton.setOnClickListener(finishLST);

		faceImage = (ImageView) findViewById(R.id.face_image);

		setTextAlarm();

	}

	private void initWakeHelper() {
		wakeHelper.fillWakeHelper(mSetting, myAlarm,
				thingRememberLayout, mInterstitialAd);
		
		wakeHelper.start();
	}

	private void initAfterLayout() {
		// The permission result opens the camera just before the onResume that follows it.
		if (mCamera == null)
			new LoadCamera();
	}

	/**
	 * Runs on every resume, after onPause has released the camera, so granting here reopens it.
	 * The phone-state request is independent of the camera result. The codes handled in
	 * onRequestPermissionsResult are those PermissionUtil sends.
	 */
	private void checkTakePictureAndPhoneStatePermission() {
		List<String> takePicturePermissions = new ArrayList<>();

		int permissionCAMERA;
		int permissionWRITE_EXTERNAL_STORAGE;
		int permissionPhoneState;

		String CAMERA = Manifest.permission.CAMERA;
		String WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		String READ_PHONE_STATE = Manifest.permission.READ_PHONE_STATE;

		permissionCAMERA = ActivityCompat.checkSelfPermission(mActivity,
				CAMERA);
		permissionWRITE_EXTERNAL_STORAGE = ActivityCompat.checkSelfPermission(
				mActivity, WRITE_EXTERNAL_STORAGE);

		permissionPhoneState = ActivityCompat.checkSelfPermission(mActivity,
				READ_PHONE_STATE);

		if (permissionCAMERA != PackageManager.PERMISSION_GRANTED) {
			takePicturePermissions.add(CAMERA);
		}
		if (permissionWRITE_EXTERNAL_STORAGE != PackageManager.PERMISSION_GRANTED) {
			takePicturePermissions.add(WRITE_EXTERNAL_STORAGE);
		}

		if (!takePicturePermissions.isEmpty()) {
			// Only the missing camera and storage permissions are requested; when both are already
			// granted the camera opens at once.
			String[] params = takePicturePermissions
					.toArray(new String[takePicturePermissions.size()]);
			View[] viewUp = { boxSnap, mAdView };
			PermissionUtil.requestCameraAudioStoragePermission(mActivity,
					bigLayout, viewUp, params);
		} else {
			initAfterLayout();
		}

		// The phone-state permission enables the wake helper's call listener; the camera path does
		// not wait on it.
		if (permissionPhoneState != PackageManager.PERMISSION_GRANTED) {
			View[] viewUp = { boxSnap, mAdView };
			PermissionUtil.requestReadPhoneStatePermission(mActivity, bigLayout,
					viewUp);
		} else {
			wakeHelper.setCallListener();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
		case PermissionUtil.REQUEST_READ_PHONE_STATE: // read phone state request
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				wakeHelper.setCallListener();
			} else {
				View[] viewUp = { boxSnap, mAdView };
				PermissionUtil.showSnackBarPermissionNotGranted(mContext,
						bigLayout, viewUp);
			}
			break;
		case PermissionUtil.REQUEST_CAMERA_AUDIO_STORAGE: // camera and storage request
			// When verifyPermissions accepts the results the camera opens; otherwise a snackbar is
			// shown, with the snap box and banner passed along.
			if (PermissionUtil.verifyPermissions(grantResults)) {
				initAfterLayout();
			} else {
				View[] viewUp = { boxSnap, mAdView };
				PermissionUtil.showSnackBarPermissionNotGranted(mContext,
						bigLayout, viewUp);
			}

			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
	}

	private void setTextAlarm() {
		TextView textName = (TextView) findViewById(R.id.alarm_name);

		TextView textHour = (TextView) findViewById(R.id.textview_hour_snap_up);
		TextView textMinute = (TextView) findViewById(R.id.textview_minute_snap_up);
		TextView textTimeFormat = (TextView) findViewById(R.id.textview_time_format_snap_up);

		textName.setText(myAlarm.getName());

		// The time fields are filled by AlarmRecord according to the settings.
		AlarmRecord.fillViewFromAlarm(textHour, textMinute, textTimeFormat,
				myAlarm, mSetting);
	}

	private void assignFrontBackCameraId() {
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		int numberOfCameras = Camera.getNumberOfCameras();
		// Every camera is inspected and the ids are overwritten on each match, so the last
		// matching id is kept.
		for (int cameraIdAtPosition = 0; cameraIdAtPosition < numberOfCameras; cameraIdAtPosition++) {
			Camera.getCameraInfo(cameraIdAtPosition, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				frontCameraId = cameraIdAtPosition;
			} else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				backCameraId = cameraIdAtPosition;
			}
		}
	}

	private void releaseCamera() {
		// Listeners are cleared even when no camera is open, so taps during a reload cannot reach
		// a released camera.
		clearBoxButtonsListener();
		// Stop if only camera not null;
		if (mCamera != null) {
			try {
				mCamera.stopPreview();
				// Face detection is stopped only where the hardware reports support, the same
				// hardware condition setFaceDetection checks. This branch guarantees the non-null
				// mCamera that isFaceDetectionAvailable needs.
				if (isFaceDetectionAvailable()) {
					mCamera.setFaceDetectionListener(null);
					mCamera.stopFaceDetection();
				}
				mCamera.setPreviewCallback(null);
				// The surface callback is removed before release so later surface events do not
				// drive the freed camera; the view is then detached from previewBox.
				mPreview.getHolder().removeCallback(mPreview);
				mCamera.release();
				mCamera = null;
				((ViewManager) mPreview.getParent()).removeView(mPreview);
			} catch (Exception e) {
			}
		}
	}

	private boolean isFaceDetectionAvailable() {
		Camera.Parameters params = mCamera.getParameters();
		int maxFaceDetected = params.getMaxNumDetectedFaces();
		// Zero means the hardware cannot detect faces.
		return maxFaceDetected > 0;
	}

	private void clearBoxButtonsListener() {
		snapButton.setOnClickListener(null);
		turnButton.setOnClickListener(null);
	}

	// ///
	// ////CLASS
	// ///
	private SensorManager sensorManager;

	private int orientationTAG;

	/**
	 * Records the device orientation at snap time, sent to the service as "orientation". If |x| <
	 * 4 the tag is ORIENTATION_NORMAL. Otherwise, if |y| < 4 the tag is ORIENTATION_ROTATE_90 for
	 * positive x and ORIENTATION_ROTATE_270 for negative x. Any other reading (both axes at 4 or
	 * more) keeps the previous tag, which starts at 0.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		synchronized (this) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				if (event.values[0] < 4 && event.values[0] > -4) {
					if (event.values[1] > 0 && orientationTAG != ExifInterface.ORIENTATION_NORMAL) {
						orientationTAG = ExifInterface.ORIENTATION_NORMAL;
					} else if (event.values[1] < 0 && orientationTAG != ExifInterface.ORIENTATION_NORMAL) {
						orientationTAG = ExifInterface.ORIENTATION_NORMAL;
					}
				} else if (event.values[1] < 4 && event.values[1] > -4) {
					if (event.values[0] > 0 && orientationTAG != ExifInterface.ORIENTATION_ROTATE_90) {
						orientationTAG = ExifInterface.ORIENTATION_ROTATE_90;
					} else if (event.values[0] < 0 && orientationTAG != ExifInterface.ORIENTATION_ROTATE_270) {
						orientationTAG = ExifInterface.ORIENTATION_ROTATE_270;
					}
				}
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public class LoadCamera {
		/**
		 * The order matters: ids must be known before the current id is picked, and the
		 * CameraPreview constructor opens that camera before startCameraPreview uses it.
		 */
		public LoadCamera() {
			displayCameraLoader();
			setTurnButtonIcon();
			assignFrontBackCameraId();
			setCurrentCameraId();
			createCameraPreview();
			startCameraPreview();
		}

		private void displayCameraLoader() {
			cameraLoaderView.setVisibility(View.VISIBLE);

			Animation mAnimation = AnimationUtils.loadAnimation(mContext,
					R.anim.rotate_self);
			cameraLoader.startAnimation(mAnimation);
		}

		@SuppressWarnings("deprecation")
		private void setTurnButtonIcon() {
			if (useFrontCamera) {
				turnButton.setImageDrawable(mContext.getResources().getDrawable(
						R.drawable.ic_camera_front));
			} else {
				turnButton.setImageDrawable(mContext.getResources().getDrawable(
						R.drawable.ic_camera_back));
			}
		}

		private void setCurrentCameraId() {
			// Front is used only when requested and present; otherwise the back id is taken, which
			// stays -1 if no back camera was found.
			if (useFrontCamera && frontCameraId != -1) {
				currentCameraId = frontCameraId;
			} else {
				currentCameraId = backCameraId;
			}
		}

		private void createCameraPreview() {
			mPreview = new CameraPreview();
			previewBox.addView(mPreview);
		}

		private void startCameraPreview() {
			if (mCamera != null) {
				try {
					// Starts the preview on the new holder right away; surfaceChanged later stops
					// it, applies the sizes and restarts it with face detection.
					mCamera.setPreviewDisplay(mPreview.getHolder());
					mCamera.startPreview();
				} catch (IOException e) {
				}
			}
		}
	}

	private class CameraPreview extends SurfaceView implements
			SurfaceHolder.Callback {

		private Camera.FaceDetectionListener faceDetectionLST = new Camera.FaceDetectionListener() {
			@Override
			public void onFaceDetection(Face[] faces, Camera camera) {
				// Runs for each face callback. A non-empty frame unlocks snapping and shows the
				// good-morning dialog once. An empty frame shows the show-face dialog once, even
				// if a face was seen earlier.
				if (faces.length > 0) {
					if (!faceDetected) {
						faceDetected = true;
						faceImage.setVisibility(View.VISIBLE);
						wakeHelper.displayGoodMorningDialog();
					}
				} else if (toastNoFace) {
					toastNoFace = false;
					wakeHelper.displayShowFaceDialog();
				}
			}
		};

		public CameraPreview() {
			super(SnapUp.this);

			// open the selected camera
			mCamera = getCamera();
			if (mCamera != null)
				mSupportedPreviewSizes = mCamera.getParameters()
						.getSupportedPreviewSizes();

			mHolder = getHolder();
			mHolder.addCallback(this);
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// The surface is ready, so the loader is hidden and the snap and turn listeners are
			// armed only now.
			hideCameraLoader();
			setBoxButtonsListener();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int w,
				int h) {

			try {
				// setCameraSizes reads mPreviewSize from onMeasure. Any exception, including from
				// a null camera or size, is swallowed and skips the remaining steps.
				mCamera.stopPreview();
				mCamera.setPreviewDisplay(mHolder);
				setCameraSizes();
				mCamera.startPreview();
				setFaceDetection();
				// Remeasures the view now that the camera sizes are applied.
				requestLayout();
			} catch (Exception e) {
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			final int width = resolveSize(getSuggestedMinimumWidth(),
					widthMeasureSpec);
			final int height = resolveSize(getSuggestedMinimumHeight(),
					heightMeasureSpec);

			// The view keeps the offered width and takes its height from the preview aspect.
			// Example: width 1080 and a 1920x1080 preview give a ratio of 1.777..., so the height
			// is 1920.
			if (mSupportedPreviewSizes != null) {
				mPreviewSize = getOptimalPreviewSize(mSupportedPreviewSizes,
						width, height);
			}

			// no camera opened yet, so no preview size to scale by
			if (mPreviewSize == null) {
				setMeasuredDimension(width, height);
				return;
			}

			float ratio;
			if (mPreviewSize.height >= mPreviewSize.width)
				ratio = (float) mPreviewSize.height / (float) mPreviewSize.width;
			else
				ratio = (float) mPreviewSize.width / (float) mPreviewSize.height;

			setMeasuredDimension(width, (int) (width * ratio));
		}

		private Camera getCamera() {
			Camera camera = null;

			try {
				camera = Camera.open(currentCameraId);
				// A RuntimeException from open returns null. One thrown while orienting or
				// configuring returns the already opened camera with its settings partly applied.
				setCameraOrientation(camera);
				setCameraParams(camera);
			} catch (RuntimeException e) {
			}
			return camera;
		}

		@SuppressLint("NewApi")
		private void setCameraOrientation(Camera camera) {
			Camera.CameraInfo camInfo = new Camera.CameraInfo();
			Camera.getCameraInfo(currentCameraId, camInfo);

			Display display = mActivity.getWindowManager().getDefaultDisplay();
			// The display rotation is turned into degrees for the camera rotation formula below.
			int rotation = display.getRotation();
			int degrees = 0;
			switch (rotation) {
			case Surface.ROTATION_0:
				degrees = 0;
				break;
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
			}

			int iRotate;
			int iDisplayOrientation;
			// Front example: a sensor at 270 with the display at 0 gives iRotate 270 and a display
			// orientation of (360-270)%360 = 90. Back example: a sensor at 90 with the display at
			// 90 gives (90-90+360)%360 = 0 for both.
			if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				iRotate = (camInfo.orientation + degrees) % 360;
				iDisplayOrientation = iRotate;
				iDisplayOrientation = (360 - iDisplayOrientation) % 360;
			} else {
				iRotate = (camInfo.orientation - degrees + 360) % 360;
				iDisplayOrientation = iRotate;
			}

			Camera.Parameters params = camera.getParameters();
			params.setRotation(iRotate);
			camera.setParameters(params);
			camera.setDisplayOrientation(iDisplayOrientation);

			// Kept for the service as "degree", alongside the sensor-based tag.
			adjustOrientationDegree = iRotate;
		}

		private void setCameraParams(Camera camera) {
			Camera.Parameters params = camera.getParameters();

			// All modes are applied in one setParameters call; if the camera rejects any of them,
			// the exception is caught in getCamera.
			params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			params.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
			params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
			params.setPictureFormat(ImageFormat.JPEG);
			params.setJpegQuality(100);

			camera.setParameters(params);
		}

		private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes,
				int w, int h) {
			final double ASPECT_TOLERANCE = 0.1;
			// targetRatio is h/w while each candidate is width/height, so a portrait view matches
			// landscape sensor sizes. Example: a 1080x1920 view gives 1.777...; 1920x1080 matches
			// within 0.1, and among the matches the height nearest 1920 wins.
			double targetRatio = (double) h / w;

			Camera.Size optimalSize = null;
			double minDiff = Double.MAX_VALUE;

			int targetHeight = h;

			if (sizes == null)
				return null;

			for (Camera.Size size : sizes) {
				double ratio = (double) size.width / size.height;
				if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
					continue;
				if (Math.abs(size.height - targetHeight) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}

			// Cannot find the one match the aspect ratio, ignore the
			// requirement
			if (optimalSize == null) {
				minDiff = Double.MAX_VALUE;
				for (Camera.Size size : sizes) {
					if (Math.abs(size.height - targetHeight) < minDiff) {
						optimalSize = size;
						minDiff = Math.abs(size.height - targetHeight);
					}
				}
			}
			return optimalSize;
		}

		private Camera.Size getBiggestPictureSize() {
			Camera.Parameters params = mCamera.getParameters();
			List<Camera.Size> supportedPictureSizes = params
					.getSupportedPictureSizes();

			// The widest size wins; on equal widths the earlier entry is kept because the
			// comparison is strict.
			Camera.Size tempImageSize = supportedPictureSizes.get(0);
			for (int i = 0; i < supportedPictureSizes.size(); i++) {
				if (supportedPictureSizes.get(i).width > tempImageSize.width) {
					tempImageSize = supportedPictureSizes.get(i);
				}
			}
			return tempImageSize;
		}

		private void setCameraSizes() {

			mPictureSize = getBiggestPictureSize();

			Camera.Parameters params = mCamera.getParameters();
			// The preview uses the measured best fit while pictures use the widest supported size,
			// so their aspects can differ.
			params.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
			params.setPictureSize(mPictureSize.width, mPictureSize.height);
			mCamera.setParameters(params);
		}

		private void setFaceDetection() {
			Camera.Parameters params = mCamera.getParameters();
			int maxFaceDetected = params.getMaxNumDetectedFaces();
			// Detection runs only when both the hardware and the user setting allow it; otherwise
			// snapping is unlocked at once and the face icon is shown.
			if (maxFaceDetected > 0 && mSetting.getFaceDetection()) {
				mCamera.setFaceDetectionListener(faceDetectionLST);
				mCamera.startFaceDetection();
			} else {
				faceDetected = true;
				faceImage.setVisibility(View.VISIBLE);
			}
		}

		private void hideCameraLoader() {
			cameraLoaderView.setVisibility(View.GONE);
			cameraLoader.clearAnimation();
		}

		private void setBoxButtonsListener() {
			snapButton.setOnClickListener(snapLST);
			turnButton.setOnClickListener(turnCameraLST);
		}
	}

	private ShutterCallback shutterCLBK = new ShutterCallback() {
		@Override
		public void onShutter() {
			// At the shutter the alarm's sound and vibration stop and the saving loader appears
			// while the JPEG is produced.
			wakeHelper.stopMediaPlayer();
			wakeHelper.stopVibration();

			saveImageLoaderView.setVisibility(View.VISIBLE);
			Animation mAnimation = AnimationUtils.loadAnimation(mContext,
					R.anim.rotate_self);
			saveImageLoader.startAnimation(mAnimation);
		}
	};

	private PictureCallback imageCLBK = new PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			// Writing is moved to an AsyncTask so file I/O runs off the thread that delivers the
			// callback.
			PictureTakenTask task = new PictureTakenTask(data);
			task.execute();
		}
	};

	public class PictureTakenTask extends AsyncTask<Void, Void, Void> {
		public PictureTakenTask(byte[] data) {
			mData = data;
		}

		private File pictureFile;
		private byte[] mData;
		private boolean successSave = false;

		@Override
		protected Void doInBackground(Void... params) {
			pictureFile = getOutputMediaFileCache();
			// A null file, when storage is not mounted or the folder cannot be created, skips the
			// write; successSave stays false and no service is started.
			if (pictureFile != null) {
				try {
					FileOutputStream fos = new FileOutputStream(pictureFile);
					fos.write(mData);
					fos.close();
					successSave = true;
				} catch (IOException e) {
					// On a write failure the error notification is raised and any partial file is
					// removed.
					SaveSnapService.createNotificationSaveDoneBad(mContext);
					if (pictureFile.exists()) {
						pictureFile.delete();
					}
					successSave = false;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {

			// The service gets the cached file, the sensor orientation tag, the camera rotation
			// and the alarm name; afterDismiss runs whether or not the save succeeded.
			if (successSave) {
				Intent intent = new Intent(mContext, SaveSnapService.class);
				intent.putExtra("image", pictureFile);
				intent.putExtra("orientation", orientationTAG);
				intent.putExtra("degree", adjustOrientationDegree);
				intent.putExtra("name", myAlarm.getName());
				startService(intent);
			}
			wakeHelper.afterDismiss();
		}

		private File getOutputMediaFileCache() {
			File mediaStorageDir = null;
			// Files go under the app's external cache in "Snap Me Up", named IMG_ plus a
			// yyyyMMdd_HHmmss stamp formatted in the English locale.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				mediaStorageDir = new File(getExternalCacheDir(), "Snap Me Up");
			}

			File mediaFile = null;
			if (mediaStorageDir != null && !mediaStorageDir.exists()
					&& !mediaStorageDir.mkdirs()) {
				return null;
			} else if (mediaStorageDir != null) {
				String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
						Locale.ENGLISH).format(new Date());
				String mImageName = mediaStorageDir.getPath() + File.separator
						+ "IMG_" + timeStamp + ".jpg";
				mediaFile = new File(mImageName);
			}
			return mediaFile;
		}
	}

	// //
	// ///Listener
	// //
	private View.OnClickListener turnCameraLST = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The camera is fully released and LoadCamera rebuilds the preview and listeners with
			// the other facing.
			useFrontCamera = !useFrontCamera;
			releaseCamera();
			new LoadCamera();
		}
	};

	/**
	 * Listeners are cleared before takePicture so repeated taps cannot start a second capture.
	 * setCanClose(false) holds the screen open until the picture task ends. With no open camera
	 * no face can be seen, so a tap dismisses.
	 */
	private View.OnClickListener snapLST = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (faceDetected || mCamera == null) {
				clearBoxButtonsListener();
				if (mCamera != null) {
					wakeHelper.setCanClose(false);
					mCamera.takePicture(shutterCLBK, null, imageCLBK);
				} else {
					wakeHelper.setCanClose(true);
					wakeHelper.afterDismiss();
				}
			}
		}
	};

	private View.OnClickListener finishLST = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Installed in initialize, so a tap before any preview surface exists dismisses
			// directly.
			wakeHelper.afterDismiss();
		}
	};

}
