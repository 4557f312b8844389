/*
 * Runs the alarm-dismiss screen that shows a live camera preview and records a short video clip.
 * onCreate starts the wake helper and ads, and each onResume checks permissions and builds a
 * LoadCamera, whose CameraPreview opens the camera, sizes the preview once the surface exists and
 * starts face detection. A snap tap, allowed once a face is seen or detection is off, runs
 * MediaPrepareTask to set up and start the MediaRecorder off the UI thread, and RptUpdater then
 * counts the clip down. Stopping or reaching zero hands over to wakeHelper.afterDismiss. mCamera,
 * mPreview, mediaRecorder and recordingVideo are shared by all these steps, and onPause releases
 * the recorder before the camera.
 */
package com.gardavex.snapmeup;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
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
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Activity that also reads the accelerometer, so the recorded clip can be tagged with how the
 * device was held when recording starts.
 */
public class VideoUp extends Activity implements SensorEventListener  {
    //region Class var

    private Activity            mActivity           =   this;
    /**
     * Both references point at this activity and are passed to helpers that need either an
     * Activity or a Context.
     */
    private Context             mContext            =   this;
    private AlarmRecord         myAlarm;
    private DatabaseHelper      databaseHelper;
    private SettingData         mSetting;
    private PurchaseData        mPurchase;
    private WakeHelper          wakeHelper;

    private ViewGroup bigLayout;
    private RelativeLayout      thingRememberLayout;
    private RelativeLayout      cameraLoaderView;
    private ImageView           cameraLoader;
    private RelativeLayout      saveVideoLoaderView;
    private ImageView           saveVideoLoader;

    private Camera              mCamera;
    private List<Camera.Size>   mSupportedPreviewSizes;
    private Camera.Size         mPreviewSize;
    private Camera.Size         mPictureSize;
    private CameraPreview       mPreview;
    private SurfaceHolder       mHolder;
    private MediaRecorder       mediaRecorder;

    private RelativeLayout      boxSnap;
    private ImageButton         snapButton;
    private ImageButton         turnButton;
    private ImageView           faceImage;
    private SensorManager       sensorManager;
    /**
     * Holds an ExifInterface orientation constant written by onSensorChanged and read by
     * prepareVideoRecorder; it starts at 0, which matches none of those cases.
     */
    private int                 orientationTAG;
    /**
     * Degrees from setCameraOrientation that match the camera sensor to the display rotation;
     * prepareVideoRecorder adds the device-tilt offset to it.
     */
    private int                 adjustOrientationDegree;
    /**
     * Gates snapLST: it turns true on the first detected face, or right away when face detection
     * is off or unsupported, and nothing here sets it back to false.
     */
    private boolean             faceDetected        = false;
    /**
     * One-shot flag so the show-your-face dialog opens at most once, on the first empty face
     * callback.
     */
    private boolean             toastNoFace         = true;
    private boolean             useFrontCamera;
    /**
     * Stay -1 when assignFrontBackCameraId finds no camera facing that way; setCurrentCameraId
     * then falls back to the back camera.
     */
    private int                 frontCameraId       = -1;
    private int                 backCameraId        = -1;

    private Handler repeatUpdateHandler = new Handler();
    /**
     * Seconds left in the clip; RptUpdater decrements it once per second, and nothing here resets
     * it, so it counts down only once per activity instance.
     */
    private int     recordingTime       = 9;
    private TextView videoTimeText;
    /**
     * Set on the background thread once MediaRecorder.start succeeds; releaseMediaRecorder reads
     * it to decide whether stop must be called.
     */
    private boolean recordingVideo    = false;

    private FrameLayout         previewBox;
    /**
     * Camera id used by Camera.open, getCameraInfo and the CamcorderProfile lookups;
     * setCurrentCameraId must set it before CameraPreview is built.
     */
    private int currentCameraId;

    /**
     * Output file of the current recording, or null when no storage directory could be used.
     */
    private File mVideo;
    private AdView mAdView;
    private InterstitialAd mInterstitialAd;

    //endregion

    //region onCreate et al

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The wakelock is taken before the layout is set, and initialize must run before
        // initWakeHelper because fillWakeHelper is given myAlarm and thingRememberLayout, which
        // initialize fills.
        super.onCreate(savedInstanceState);

        wakeHelper = new WakeHelper(mActivity);
        wakeHelper.acquireWakelock();
        setContentView(R.layout.activity_video_up);

        databaseHelper              = new DatabaseHelper(mContext);
        mSetting                    = databaseHelper.getSettings();
        mSetting.setContext(mContext);
        mPurchase                   = databaseHelper.getPurchases();
        mAdView                     = (AdView) findViewById(R.id.videoup_adview);
        // The premium flag is passed to both ad loaders, so settings and purchases must be read
        // from the database first.
        Util.loadAdvertise(mContext, mAdView, adLST, mPurchase.getPremium());
        mInterstitialAd             = new InterstitialAd(mContext);
        Util.loadInterAdvertise(mContext, getResources().getString(R.string.videoup_interstitial_ad_unit_id), mInterstitialAd, interAdLST, mPurchase.getPremium());

        initialize();
        initWakeHelper();

    }

    @Override
    protected void onResume() {
        // The camera is reopened on every resume, because onPause released it and removed its
        // preview view.
        super.onResume();
        mAdView.resume();
        // When the camera, storage or audio permissions are still missing, this only asks for
        // them, and the camera opens later from onRequestPermissionsResult.
        checkTakeVideoAndPhoneStatePermission();
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);

        //if user pressed back button while recording
        if (recordingVideo) {
            // onPause already stopped and released the recorder while this flag was still true, so
            // stop was called there; clearing it now and turning snap into a plain dismiss keeps a
            // second recording from starting on a camera that has just been reopened.
            recordingVideo = false;
            snapButton.setOnClickListener(null);
            snapButton.setOnClickListener(finishLST);
            videoTimeText.setVisibility(View.GONE);

        }
    }

    @Override
    protected void onPause() {
        mAdView.pause();
        // The recorder goes first, because releaseMediaRecorder ends by calling mCamera.lock,
        // which needs the camera that releaseCamera is about to release and null out.
        releaseMediaRecorder();
        releaseCamera();
        sensorManager.unregisterListener(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops the alarm sound and vibration and lets the wakelock go, since they were started in
        // onCreate.
        mAdView.destroy();
        wakeHelper.stopMediaPlayer();
        wakeHelper.stopVibration();
        wakeHelper.releaseWakelock();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed, so the alarm can only be left through the on-screen buttons; every
        // other key goes to the default handling.
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handled = true; //prevent to finish activity by pressing back button
        }
        if (!handled) {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }


    //endregion

    //region Initialize

    private void initialize() {
        //get bundle from intent who start it
        Intent mIntent  = getIntent();
        // Expects the starting intent to carry a bundle under alarmBundle that holds a Parcelable
        // AlarmRecord under alarm.
        Bundle bundle   = mIntent.getBundleExtra("alarmBundle");
        myAlarm         = (AlarmRecord) bundle.getParcelable("alarm");
        myAlarm.setContext(mContext);
        // Takes its starting value from the saved settings, and turnCameraLST flips it afterwards.
        useFrontCamera  = mSetting.getCameraOrientation();

        bigLayout                   = (ViewGroup) findViewById(R.id.big_layout);
        thingRememberLayout         = (RelativeLayout) findViewById(R.id.awake_thing_remember);
        sensorManager               = (SensorManager)getSystemService(SENSOR_SERVICE);
        previewBox                  = (FrameLayout) findViewById(R.id.preview_box);
        cameraLoaderView            = (RelativeLayout) findViewById(R.id.layout_camera_loader);
        saveVideoLoaderView         = (RelativeLayout) findViewById(R.id.layout_save_video_loader);
        cameraLoader                = (ImageView) findViewById(R.id.imageview_camera_loader);
        saveVideoLoader             = (ImageView) findViewById(R.id.imageview_save_video_loader);
        boxSnap                     = (RelativeLayout) findViewById(R.id.layout_snap_box);
        snapButton                  = (ImageButton) findViewById(R.id.button_snap);
        turnButton                  = (ImageButton) findViewById(R.id.button_turn_camera);
        // Until the preview surface exists, a tap on snap only dismisses the alarm; surfaceCreated
        // later swaps in snapLST.
        snapButton.setOnClickListener(finishLST);
        videoTimeText               = (TextView) findViewById(R.id.textview_video_time);
        faceImage                   = (ImageView) findViewById(R.id.face_image);
        setTextAlarm();
    }

    private void initWakeHelper() {
        // The interstitial is handed over so the helper can show it, and interAdLST then finishes
        // this activity when it is closed.
        wakeHelper.fillWakeHelper(mSetting, myAlarm, thingRememberLayout, mInterstitialAd);
        wakeHelper.start();
    }

    private void initAfterLayout() {
        // The permission result opens the camera just before the onResume that follows it.
        if (mCamera == null) {
            // LoadCamera does all its work in its constructor, so the instance is not kept.
            new LoadCamera();
        }
    }

    //endregion

    //region Permission

    private void checkTakeVideoAndPhoneStatePermission() {
        // The camera, storage and audio permissions gate the preview and recording, while phone
        // state is handled on its own below, so both requests can go out in a single call.
        List<String> takeVideoPermissions = new ArrayList<>();
        String cameraPermission = Manifest.permission.CAMERA;
        String writeExternalStoragePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        String recordAudioPermission = Manifest.permission.RECORD_AUDIO;
        String readPhoneStatePermission = Manifest.permission.READ_PHONE_STATE;

        int hasCameraPermission = ActivityCompat.checkSelfPermission(mActivity, cameraPermission);
        int hasWriteExternalStoragePermission = ActivityCompat.checkSelfPermission(mActivity, writeExternalStoragePermission);
        int hasRecordAudioPermission = ActivityCompat.checkSelfPermission(mActivity, recordAudioPermission);
        int hasReadPhoneStatePermission = ActivityCompat.checkSelfPermission(mActivity, readPhoneStatePermission);

        if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
            takeVideoPermissions.add(cameraPermission);
        }
        if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
            takeVideoPermissions.add(writeExternalStoragePermission);
        }
        if (hasRecordAudioPermission != PackageManager.PERMISSION_GRANTED) {
            takeVideoPermissions.add(recordAudioPermission);
        }

        // Only the missing permissions are asked for, and when none are missing the camera loads
        // straight away.
        if (!takeVideoPermissions.isEmpty()) {
            String[] params = takeVideoPermissions.toArray(new String[takeVideoPermissions.size()]);
            View[] viewUp = {boxSnap, mAdView};
            PermissionUtil.requestCameraAudioStoragePermission(mActivity, bigLayout, viewUp, params);
        } else {
            initAfterLayout();
        }

        //listen for incoming calls when the phone state permission is granted
        if (hasReadPhoneStatePermission != PackageManager.PERMISSION_GRANTED) {
            // Without this permission the alarm still works, but incoming calls are not listened
            // for.
            View[] viewUp = {boxSnap, mAdView};
            PermissionUtil.requestReadPhoneStatePermission(mActivity, bigLayout, viewUp);
        } else {
            wakeHelper.setCallListener();
        }
    }

    //endregion

    //region Permission results

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request codes come from PermissionUtil; any other code goes to the default handling.
        switch (requestCode) {
            case PermissionUtil.REQUEST_CAMERA_AUDIO_STORAGE: {
                //Request for WRITE_EXTERNAL_STORAGE and TAKE_VIDEO permission.
                if (PermissionUtil.verifyPermissions(grantResults)) { // All permissions are granted, show the preview window
                    // Every requested permission was granted, so the camera is opened now, before
                    // the onResume that follows.
                    initAfterLayout();
                } else { //any permission are denied
                    View[] viewUp = {boxSnap, mAdView};
                    PermissionUtil.showSnackBarPermissionNotGranted(mContext, bigLayout, viewUp);
                }
                break;
            }
            case PermissionUtil.REQUEST_READ_PHONE_STATE: {
                //Request for READ_PHONE_STATE permission.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    wakeHelper.setCallListener();
                } else{ //permission denied
                    View[] viewUp = {boxSnap, mAdView};
                    PermissionUtil.showSnackBarPermissionNotGranted(mContext, bigLayout, viewUp);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }
    }

    //endregion

    //region Ad Listener

    private AdListener adLST = new AdListener() {
        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            // Once the banner loads, the snap box and reminder layout are pushed up by the ad
            // height so the banner does not cover them.
            Util.setMargins(mContext, boxSnap,              0, 0, 0, Util.getAdMarginBottom(mContext));
            Util.setMargins(mContext, thingRememberLayout,  0, 0, 0, Util.getAdMarginBottom(mContext));
        }
    };

    private AdListener interAdLST = new AdListener() {
        @Override
        public void onAdClosed() {
            // Closing the interstitial is what ends the activity after dismissal.
            finish();
        }
    };

    //endregion

    //region Button listener

    private View.OnClickListener snapLST = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps are ignored until a face has been seen, or until face detection was skipped in
            // setFaceDetection, which never runs when no camera could be opened.
            if (faceDetected || mCamera == null) {
                // Recording starts only when a camera is open; with no camera the tap dismisses
                // the alarm straight away.
                if (mCamera != null) {
                    // Keeps the helper from closing the screen while the clip is being prepared
                    // and recorded.
                    wakeHelper.setCanClose(false);
                    MediaPrepareTask videoTask = new MediaPrepareTask();
                    videoTask.execute(null, null, null);
                } else {
                    wakeHelper.setCanClose(true);
                    wakeHelper.afterDismiss();
                }

            }
        }
    };

    private View.OnClickListener stopLST = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Shows a spinning loader while the recorder is stopped and the file is finished.
            saveVideoLoaderView.setVisibility(View.VISIBLE);
            Animation mAnimation = AnimationUtils.loadAnimation(mContext, R.anim.rotate_self);
            saveVideoLoader.startAnimation(mAnimation);

            // Cancels the pending countdown tick first, so RptUpdater cannot call afterDismiss a
            // second time after this dismissal.
            repeatUpdateHandler.removeCallbacksAndMessages(null);

            // Stops the recording because recordingVideo is still true, which finishes the file at
            // mVideo before the notification points to saved media.
            releaseMediaRecorder();
            createVideoNotificationSaveDoneGood(mContext);

            wakeHelper.afterDismiss();
        }
    };

    private View.OnClickListener finishLST = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            wakeHelper.afterDismiss();
        }
    };

    private View.OnClickListener turnCameraLST = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Flipping the flag and rebuilding through LoadCamera opens the other camera;
            // releaseCamera also takes the old preview view out of previewBox.
            useFrontCamera = !useFrontCamera;
            releaseCamera();
            new LoadCamera();
        }
    };

    //endregion

    //region sensor sensorEventListener Et Al

    @Override
    public void onSensorChanged(SensorEvent event) {
        // orientationTAG takes only the EXIF values ORIENTATION_NORMAL, ORIENTATION_ROTATE_90 and
        // ORIENTATION_ROTATE_270, and prepareVideoRecorder turns them into offsets of 0, 90 and
        // 270 degrees. Until a reading lands in one of the bands it keeps its default 0, which
        // makes the recorder use a hint of 0.
        synchronized (this) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // A small x (between -4 and 4) means the device is held upright, so the sign of y
                // does not matter and both branches store ORIENTATION_NORMAL. A small y means it
                // is on its side, and the sign of x picks ORIENTATION_ROTATE_90 or
                // ORIENTATION_ROTATE_270. If both are small, the first branch wins.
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
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    //endregion

    //region Load camera

    public class LoadCamera {

        /**
         * The order matters: the camera ids must be known before currentCameraId is chosen, and
         * currentCameraId must be set before CameraPreview opens the camera with it.
         */
        public LoadCamera(){
            displayCameraLoader();
            setTurnButtonIcon();
            assignFrontBackCameraId();
            setCurrentCameraId();
            createCameraPreview();
            startCameraPreview();
        }

        private void displayCameraLoader() {
            cameraLoaderView.setVisibility(RelativeLayout.VISIBLE);
            Animation mAnimation = AnimationUtils.loadAnimation(mContext, R.anim.rotate_self);
            cameraLoader.startAnimation(mAnimation);
        }

        private void setTurnButtonIcon() {
            if (useFrontCamera) {
                turnButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_camera_front));
            } else {
                turnButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_camera_back));
            }
        }

        private void setCurrentCameraId() {
            // A front camera is used only when one exists; otherwise the back camera id is used,
            // even when the front camera was asked for.
            if ((useFrontCamera) && (frontCameraId != -1)) {
                currentCameraId = frontCameraId;
            } else {
                currentCameraId = backCameraId;
            }
        }

        private void createCameraPreview() {
            // Building the preview opens the camera into mCamera, so mCamera may still be null
            // after this when the open failed.
            mPreview = new VideoUp.CameraPreview();
            previewBox.addView(mPreview);
        }

        private void startCameraPreview() {
            if (mCamera != null) {
                try {
                    // Binds the preview to the holder right away; surfaceChanged binds it again
                    // and sets sizes once the surface has real dimensions.
                    mCamera.setPreviewDisplay(mPreview.getHolder());
                    mCamera.startPreview();
                } catch (IOException e) {}
            }
        }
    }

    //endregion

    //region Camera Preview

    private class CameraPreview extends SurfaceView implements SurfaceHolder.Callback{

        public CameraPreview() {
            super(VideoUp.this);
            // Opens the camera as a side effect, and the supported preview sizes are read only
            // when it opened, leaving onMeasure to fall back to the bare measured size otherwise.
            mCamera = getCamera();
            if (mCamera != null) {
                mSupportedPreviewSizes = mCamera.getParameters().getSupportedPreviewSizes();
            }
            // mHolder is shared with surfaceChanged, which rebinds the camera to it.
            mHolder = getHolder();
            mHolder.addCallback(this);
        }

        public void surfaceCreated(SurfaceHolder holder) {
            // The snap and turn buttons get their camera listeners only now, so they cannot act on
            // a preview that does not exist yet.
            hideCameraLoader();
            setBoxButtonsListener();
        }

        public void surfaceDestroyed(SurfaceHolder holder) {}

        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            // The preview must be stopped before the preview size is changed and started again
            // after. setCameraSizes depends on mPreviewSize, which onMeasure sets. When mCamera is
            // null, the first call throws and the catch skips everything, so face detection is
            // never set up.
            try {
                mCamera.stopPreview();
                mCamera.setPreviewDisplay(mHolder);
                setCameraSizes();
                mCamera.startPreview();
                setFaceDetection();
                requestLayout();
            } catch (Exception e){}
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Follows the usual Android camera-preview pattern: keep the width the parent gives
            // and stretch the height to the chosen preview's aspect ratio.
            final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
            final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);

            // Keep the measured width
            // Set the height of the SurfaceView to match the aspect ratio of the preview
            float ratio;
            if (mSupportedPreviewSizes != null) {
                mPreviewSize = getOptimalPreviewSize(mSupportedPreviewSizes, width, height);
            }
            // no camera opened yet, so no preview size to scale by
            if (mPreviewSize == null) {
                setMeasuredDimension(width, height);
                return;
            }
            // The ratio is always long side over short side, so the view comes out portrait. For
            // example, a 1280x720 preview gives 1.777, and a 1080 px width gives a 1919 px height
            // after the int cast.
            if (mPreviewSize.height >= mPreviewSize.width) {
                ratio = (float) mPreviewSize.height / (float) mPreviewSize.width;
            } else {
                ratio = (float) mPreviewSize.width / (float) mPreviewSize.height;
            }
            setMeasuredDimension(width, (int) (width * ratio));
        }

        private Camera getCamera() {
            // c is assigned as soon as open succeeds, so a RuntimeException in the later
            // orientation or parameter setup still returns the opened camera, and only a failed
            // open returns null.
            Camera c = null;
            try {
                c = Camera.open(currentCameraId);
                setCameraOrientation(c);
                setCameraParams(c);
            }
            catch (RuntimeException ignored){
            /*camera is not available (in use or does not exist)*/
            }
            return c;
        }

        private void setCameraOrientation(Camera camera) {
            // Derives the JPEG rotation and the preview display rotation from the sensor mounting
            // angle and the current display rotation.
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(currentCameraId, info);
            int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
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
            int rotate;
            int result;
            // Front camera: with orientation 270 and display rotation 0, rotate is 270 and the
            // display gets (360 - 270) % 360 = 90, which undoes the mirror. Back camera: with
            // orientation 90 and display rotation 90, rotate is (90 - 90 + 360) % 360 = 0.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                rotate = (info.orientation + degrees) % 360;
                result = (360 - rotate) % 360;  // compensate the mirror
            } else {  // back-facing
                rotate = (info.orientation - degrees + 360) % 360;
                result = rotate;

            }
            Camera.Parameters parameters = camera.getParameters();
            // rotate sets the captured-picture rotation and is kept for the video orientation
            // hint, while result only turns the on-screen preview.
            parameters.setRotation(rotate);
            camera.setParameters(parameters);
            camera.setDisplayOrientation(result);
            adjustOrientationDegree = rotate;
        }

        private void setCameraParams(Camera camera) {
            Camera.Parameters parameters = camera.getParameters();
            // These settings are applied in a single setParameters call, so if the device rejects
            // any of them the call throws and getCamera's catch swallows it.
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            parameters.setPictureFormat(ImageFormat.JPEG);
            parameters.setJpegQuality(100);
            camera.setParameters(parameters);
        }

        private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
            // The target is h over w, while each size's ratio is width over height, because camera
            // sizes are listed in landscape and the view is portrait. For a 1080x1920 view the
            // target is 1.777 and a 1920x1080 size matches.
            final double ASPECT_TOLERANCE = 0.1;
            double targetRatio =  (double) h/ w;
            if(sizes == null){
                return null;
            }
            Camera.Size optimalSize = null;
            double minDiff = Double.MAX_VALUE;
            int targetHeight = h;
            // Try to find an size match aspect ratio and size
            for(Camera.Size size : sizes){
                double ratio = (double) size.width / size.height;
                if(Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE){
                    continue;
                }if(Math.abs(size.height - targetHeight) < minDiff){
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
            // Cannot find the one match the aspect ratio, ignore the requirement
            if(optimalSize == null){
                // Second pass over all sizes, ignoring aspect, so a non-empty list always yields a
                // size.
                minDiff = Double.MAX_VALUE;
                for (Camera.Size size : sizes){
                    if(Math.abs(size.height - targetHeight) < minDiff){
                        optimalSize = size;
                        minDiff = Math.abs(size.height - targetHeight);
                    }
                }
            }
            return optimalSize;
        }

        private Camera.Size getBiggestPictureSize() {
            Camera.Parameters parameters = mCamera.getParameters();
            List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
            // Picks the widest supported picture size and keeps the first one listed on equal
            // widths; the list is read at index 0 with no empty check.
            Camera.Size result = sizes.get(0);
            for (int i = 0;i < sizes.size(); i++){
                if (sizes.get(i).width > result.width){
                    result = sizes.get(i);
                }
            }
            return result;
        }

        private void setCameraSizes() {
            mPictureSize = getBiggestPictureSize();
            Camera.Parameters parameters = mCamera.getParameters();
            // mPreviewSize comes from onMeasure, so this relies on the view having been measured
            // before surfaceChanged runs.
            parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
            parameters.setPictureSize(mPictureSize.width, mPictureSize.height);
            mCamera.setParameters(parameters);
        }

        private void setFaceDetection() {
            Camera.Parameters parameters = mCamera.getParameters();
            int maxFaceDetected = parameters.getMaxNumDetectedFaces();
            // Detection runs only when the hardware reports at least one detectable face and the
            // user setting enables it.
            if ((maxFaceDetected > 0) && (mSetting.getFaceDetection())) {
                mCamera.setFaceDetectionListener(faceDetectionLST);
                mCamera.startFaceDetection();
            } else {
                // Without detection the face requirement is dropped, so snap works at once and the
                // face icon is shown.
                faceDetected = true;
                faceImage.setVisibility(View.VISIBLE);
            }
        }

        private void hideCameraLoader() {
            cameraLoaderView.setVisibility(RelativeLayout.GONE);
            cameraLoader.clearAnimation();
        }

        private void setBoxButtonsListener() {
            snapButton.setOnClickListener(snapLST);
            turnButton.setOnClickListener(turnCameraLST);
        }

        private Camera.FaceDetectionListener faceDetectionLST = new Camera.FaceDetectionListener() {
            @Override
            public void onFaceDetection(Camera.Face[] faces, Camera camera) {
                // The first callback with a face unlocks snap and shows the greeting once; later
                // callbacks with faces change nothing.
                if(faces.length > 0){
                    if (faceDetected == false) {
                        faceDetected = true;
                        faceImage.setVisibility(View.VISIBLE);
                        wakeHelper.displayGoodMorningDialog();
                    }
                }else{
                    // Only the first empty callback shows the prompt, and toastNoFace is never set
                    // back, so it does not reappear even after a face is seen and lost.
                    if(toastNoFace){
                        toastNoFace = false;
                        wakeHelper.displayShowFaceDialog();
                    }
                }
            }
        };
    }

    private boolean isFaceDetectionAvailable() {
        //check if face detection is available
        Camera.Parameters parameters = mCamera.getParameters();
        // Reads the camera's limit on detectable faces, so mCamera must be open here;
        // releaseCamera uses this to call stopFaceDetection only where detection exists.
        int maxFaceDetected = parameters.getMaxNumDetectedFaces();
        if (maxFaceDetected <= 0) {
            return false;
        } else {
            return true;
        }
    }

    private void assignFrontBackCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Walks every camera, so when there are several cameras facing the same way, the one with
        // the highest index is kept for that direction.
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                frontCameraId = i;
            } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                backCameraId = i;
            }
        }
    }

    private void releaseCamera() {
        // Buttons are detached first so taps during teardown cannot touch a camera being released.
        clearBoxButtonsListener();
        if (mCamera != null) {
            try {
                mCamera.stopPreview();
                if (isFaceDetectionAvailable()) {
                    mCamera.setFaceDetectionListener(null);
                    mCamera.stopFaceDetection();
                }
                mCamera.setPreviewCallback(null);
                // The preview view is detached from its callbacks and removed from previewBox, so
                // the next LoadCamera adds a fresh one; any exception during teardown is
                // swallowed.
                mPreview.getHolder().removeCallback(mPreview);
                mCamera.release();
                mCamera = null;
                ((ViewManager) mPreview.getParent()).removeView(mPreview);
            } catch (Exception ignored) {
            }
        }
    }

    private void clearBoxButtonsListener() {
        snapButton.setOnClickListener(null);
        turnButton.setOnClickListener(null);
    }

    private void prepareForVideo() {
        // Blocks both buttons and hides camera switching while the recorder is being prepared on
        // the background thread.
        snapButton.setOnClickListener(null);
        turnButton.setOnClickListener(null);
        turnButton.setVisibility(View.GONE);
    }

    private void handleUiForVideo() {
        // Snap now becomes the stop button and the remaining seconds are shown.
        snapButton.setOnClickListener(stopLST);
        videoTimeText.setVisibility(View.VISIBLE);
        videoTimeText.setText(String.valueOf(recordingTime));
        boxSnap.requestLayout();
    }

    private boolean prepareVideoRecorder() {
        // MediaRecorder needs this order: unlock the camera, attach it, set the audio and video
        // sources, apply the profile, then the output file and preview, and prepare last.
        mediaRecorder = new MediaRecorder();
        mCamera.unlock();
        mediaRecorder.setCamera(mCamera);
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        // The profile sets format, encoders and size in one step and must come after the sources
        // are set.
        CamcorderProfile profile = getBestCamcorderProfile();
        mediaRecorder.setProfile(profile); //set the recording profile of the media recorder.
        mVideo = getOutputMediaFile();
        // With no storage to record to, MediaPrepareTask releases the recorder as after a failed
        // prepare.
        if (mVideo == null) {
            return false;
        }
        mediaRecorder.setOutputFile(mVideo.toString());
        mediaRecorder.setPreviewDisplay(mPreview.getHolder().getSurface());
        // For example, with adjustOrientationDegree 90 and the device turned to ROTATE_90 the hint
        // is 180; with orientationTAG still 0 the default case gives a hint of 0 with no camera
        // offset.
        int rotateDegree;
        switch (orientationTAG){
            // The sum can reach 360 or more, for example 270 + 270 = 540, so it is reduced below.
            case ExifInterface.ORIENTATION_NORMAL: rotateDegree        = adjustOrientationDegree + 0; break;
            case ExifInterface.ORIENTATION_ROTATE_90: rotateDegree        = adjustOrientationDegree + 90; break;
            case ExifInterface.ORIENTATION_ROTATE_270: rotateDegree        = adjustOrientationDegree + 270; break;
            default: rotateDegree       = 0; break;
        }
        mediaRecorder.setOrientationHint(rotateDegree % 360);
        try {
            // On failure the recorder is released here, and the caller's extra release then finds
            // mediaRecorder null and does nothing.
            mediaRecorder.prepare();
        } catch (IllegalStateException | IOException e) {
            releaseMediaRecorder();
            return false;
        }
        return true;
    }

    private CamcorderProfile getBestCamcorderProfile() {
        // 480p is tried first, then CIF, and QUALITY_LOW is kept when the camera supports neither.
        int[] mCamcorderProfileList = {CamcorderProfile.QUALITY_480P, CamcorderProfile.QUALITY_CIF};
        CamcorderProfile profile = CamcorderProfile.get(currentCameraId, CamcorderProfile.QUALITY_LOW);
        for (int q : mCamcorderProfileList) {
            if (CamcorderProfile.hasProfile(currentCameraId, q)) {
                profile = CamcorderProfile.get(currentCameraId, q);
                break;
            }
        }
        return profile;
    }

    private void releaseMediaRecorder(){
        if (mediaRecorder != null) {
            // A started recorder is stopped (stop throws on one that never started), then it is
            // reset and released. Only after that is the camera locked back to this process, so it
            // can be used for preview again or released.
            if (recordingVideo)
                mediaRecorder.stop();
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            // After the recorder is released the camera is locked back to this process, so it can
            // be used for preview again or released.
            mCamera.lock();
        }
    }

    private File getOutputMediaFile() {
        File mediaStorageDir = null;
        // External storage is mounted
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Clips go into a Snap Me Up folder under the public Pictures directory, and only when
            // external storage is mounted.
            mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Snap Me Up");
        }

        // Create the storage directory if it does not exist
        if (mediaStorageDir != null && !mediaStorageDir.exists()) {
            // Returns null when the folder cannot be created, and also when storage is not
            // mounted, because mediaFile then stays null.
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        File mediaFile = null;
        if (mediaStorageDir != null) {
            // The name is VID_ followed by a yyyyMMdd_HHmmss stamp and .mp4, so two recordings
            // started in the same second get the same path.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());

            String path = mediaStorageDir.getPath() + File.separator;
            path += "VID_" + timeStamp + ".mp4";
            mediaFile = new File(path);
        }

        return mediaFile;
    }

    private class MediaPrepareTask extends AsyncTask<Void, Void, Boolean> {

        public MediaPrepareTask(){
            // The constructor runs on the UI thread before execute, so the alarm sound and
            // vibration stop and the buttons lock before the recorder is set up.
            wakeHelper.stopMediaPlayer();
            wakeHelper.stopVibration();
            prepareForVideo();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Recorder setup and start happen off the UI thread; recordingVideo turns true only
            // after start succeeds.
            if (prepareVideoRecorder()) {
                mediaRecorder.start();
                recordingVideo = true;
            } else {
                // prepare didn't work, release the recorder
                releaseMediaRecorder();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // A failed setup dismisses the alarm, yet the stop button and countdown below are
            // still set up in both cases.
            if (!result) {
                wakeHelper.afterDismiss();
            }
            // The first tick is posted at once, so the display drops from 9 to 8 right away and
            // reaches 0 about eight seconds later, and the tick one second after that calls
            // afterDismiss.
            handleUiForVideo();
            repeatUpdateHandler.post(new RptUpdater());
        }
    }

    private class RptUpdater implements Runnable {
        /**
         * Delay in milliseconds between countdown ticks.
         */
        private int REP_DELAY = 1000;

        @Override
        public void run() {
            // Each tick posts a new updater only while time remains, so the chain stops by itself
            // at zero or when stopLST clears the handler.
            if (recordingTime > 0) {
                recordingTime--;
                videoTimeText.setText(String.valueOf(recordingTime));
                repeatUpdateHandler.postDelayed(new RptUpdater(), REP_DELAY);
            }else{
                wakeHelper.afterDismiss();
            }
        }
    }

    public static void createVideoNotificationSaveDoneGood(Context context){
        NotificationCompat.Builder notificationBuilder;
        // Builds the saved-video notification; it can be called with any Context because it is
        // static.
        notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setContentTitle(context.getResources().getString(R.string.notification_save_good_video_title));
        notificationBuilder.setContentText(context.getResources().getString(R.string.notification_save_good_text));
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setTicker(context.getResources().getString(R.string.notification_save_good_video_ticker));
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_save_good);
        notificationBuilder.setLargeIcon(((BitmapDrawable)(context.getResources().getDrawable(R.drawable.ic_save_good))).getBitmap());
        notificationBuilder.setAutoCancel(true);
        // Public visibility and service category on Android 5 and above
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
            notificationBuilder.setCategory(Notification.CATEGORY_SERVICE);
        }
        //go to the image show
        Intent mIntent = new Intent(context, ShowImage.class);
        //start with the first image
        mIntent.putExtra("position", 0);
        // The parent stack is added so Back from ShowImage goes to its declared parent and not
        // straight out of the app.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntentWithParentStack(mIntent);
        // FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent and refreshes its
        // extras on each call.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(resultPendingIntent);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the same ID as SaveSnapService's save notification, so it replaces any notification
        // already shown under that ID.
        notificationManager.notify(SaveSnapService.SAVE_SNAP_NOTIFICATION_ID, notificationBuilder.build());
    }

    //endregion

    //region Text Alarm

    private void setTextAlarm() {
        // Shows the alarm name, and AlarmRecord formats the hour, minute and time-format fields
        // from the alarm and the settings.
        TextView textName           = (TextView) findViewById(R.id.alarm_name);
        TextView textHour           = (TextView) findViewById(R.id.textview_hour_snap_up);
        TextView textMinute         = (TextView) findViewById(R.id.textview_minute_snap_up);
        TextView textTimeFormat     = (TextView) findViewById(R.id.textview_time_format_snap_up);
        textName.setText(myAlarm.getName());
        AlarmRecord.fillViewFromAlarm(textHour, textMinute, textTimeFormat, myAlarm, mSetting);
    }

    //endregion

}
