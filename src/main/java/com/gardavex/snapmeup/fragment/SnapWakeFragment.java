/*
 * Runs the camera screen that dismisses a ringing alarm: the user takes a photo or records a video
 * to end it, or snoozes. On resume it requests any missing camera, audio and storage permissions,
 * then opens the camera into the preview box. The shutter is armed once face detection reports a
 * face, or at once when detection is off or unavailable. A tap hands the picture to SaveSnapTask,
 * which rotates it, writes it as JPEG, tags it with EXIF and passes the path to the host's wake
 * helper. A long press starts RecordVideoTask, which records until the snap button is tapped again
 * or its 16-second timer ends; a FileObserver then dismisses the alarm once the video file is
 * closed after writing. Alarm data, settings, helpers and shared layouts come from fields of the
 * host WakeUp activity.
 */
package com.gardavex.snapmeup.fragment;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.FileObserver;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardavex.snapmeup.R;
import com.gardavex.snapmeup.WakeUp;
import com.gardavex.snapmeup.camera.CameraLoader;
import com.gardavex.snapmeup.camera.VideoLoader;
import com.gardavex.snapmeup.helper.DatabaseHelper;
import com.gardavex.snapmeup.helper.WakeHelper;
import com.gardavex.snapmeup.model.AlarmRecord;
import com.gardavex.snapmeup.model.SettingData;
import com.gardavex.snapmeup.task.BitmapWorkerTask;
import com.gardavex.snapmeup.util.AnimationUtil;
import com.gardavex.snapmeup.util.PermissionUtil;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Must be hosted by WakeUp: every getter below casts getActivity() to it, and onCreateView stores
 * itself as that activity's currentFragment.
 */
public class SnapWakeFragment extends Fragment
{

    //variables
    private Context mContext;
    /**
     * Null until openCamera runs, which happens only once the needed permissions are granted; the
     * button handlers, setFlashCameraParam and onPause test it before use.
     */
    private CameraLoader cameraLoader;
    /**
     * Starts true and is toggled by the flash button; on the front camera it also decides whether
     * flashBox is shown as a simulated flash during capture.
     */
    private boolean isFlash = true;
    /**
     * Set by handleFaceFound so that later face detection callbacks do not rewire the snap button
     * a second time.
     */
    private boolean faceDetected = false;
    /**
     * Milliseconds between pressing snooze, which shows the snooze text, and handing the snooze to
     * the wake helper.
     */
    private static final int SNOOZE_TIMEOUT = 2000;
    /**
     * Milliseconds the message box stays before the expiry timer hides it.
     */
    private static final int MESSAGE_TIMEOUT = 5000;
    /**
     * Created on the main thread in findAndSetMessageLayout; it holds only the pending hide of the
     * message box, so clearing all its callbacks resets that timer.
     */
    private Handler messageHandler;

    //views
    private View flashBox;
    /**
     * Root of the inflated layout; every findViewById in this class goes through it, so it must be
     * set before initialize runs.
     */
    private View inflatedView;
    /**
     * Camera preview container handed to CameraLoader; after a permission denial it becomes a tap
     * target that finishes the activity.
     */
    private FrameLayout previewBox;
    private ImageButton snapButton;
    private ImageButton flashButton;
    private ImageButton turnButton;
    private ImageButton snoozeButton;
    /**
     * Message panel that the expiry timer hides and that a tap on the snap button shows again
     * before a face is found.
     */
    private RelativeLayout messageBox;

    //media
    private VideoLoader videoLoader;
    private FileObserver videoObserver;//held here so it is not collected while recording


    /**
     * Wires all views from the layout; the camera is not opened here but in onResume, after the
     * permission check.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //get view by inflate xml layout file
        inflatedView = inflater.inflate(R.layout.fragment_wake_snap, container, false);
        // The activity serves as context for permission checks, animations and the package
        // manager.
        mContext = getActivity();
        ((WakeUp) getActivity()).currentFragment = this;

        //initialize
        initialize();
        return inflatedView;
    }


    /**
     * Stops an ongoing recording first, then releases the recorder before the camera, so nothing
     * holds the camera while paused; onResume opens it again.
     */
    @Override
    public void onPause() {
        if (cameraLoader != null){
            if (videoLoader != null){
                if (videoLoader.isRecording())
                    stopVideoRecord();
                videoLoader.releaseMediaRecorder(cameraLoader);//releases media recorder
            }
            cameraLoader.releaseCamera();//releases camera
        }
        super.onPause();
    }


    /**
     * Runs on first show and on every return to the screen; checkOpenCamera either opens the
     * camera or asks for whatever permissions are still missing.
     */
    @Override
    public void onResume() {
        super.onResume();
        checkOpenCamera();
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        switch (requestCode){
            // PermissionUtil.REQUEST_CAMERA_AUDIO_STORAGE is the code this fragment handles for the
            // camera, audio and storage request; any other code goes to the superclass.
            case PermissionUtil.REQUEST_CAMERA_AUDIO_STORAGE:
                // When PermissionUtil.verifyPermissions accepts the results the camera opens here
                // directly, without waiting for the next onResume.
                if (PermissionUtil.verifyPermissions(grantResults)) {
                    //execute only if permission granted
                    openCamera();
                }
                else {
                    View[] viewUp = {getAdView()};
                    PermissionUtil.showSnackBarPermissionNotGranted(mContext, getBigLayout(), viewUp);
                    // With no camera to use, the preview area becomes the only way out: tapping it
                    // finishes the activity.
                    previewBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //in this case the whole window become a button to dismiss the activity
                            getActivity().finish();
                        }
                    });
                }
                break;
            default:
                // Other request codes are passed on unchanged.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Collects from PermissionUtil.CAMERA_AUDIO_STORAGE_PERMISSIONS only the entries not yet
     * granted, so if two of them are missing just those two are requested.
     */
    private void checkOpenCamera()
    {
        //create permissionToRequest list
        List<String> permissionToRequestList = new ArrayList<>();
        for (int i = 0; i < PermissionUtil.CAMERA_AUDIO_STORAGE_PERMISSIONS.length; i++){
            if (ActivityCompat.checkSelfPermission(mContext, PermissionUtil.CAMERA_AUDIO_STORAGE_PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED) {
                permissionToRequestList.add(PermissionUtil.CAMERA_AUDIO_STORAGE_PERMISSIONS[i]);
            }
        }

        // Only the permissions still missing are requested; when none are missing the camera opens
        // right away. The result comes back in onRequestPermissionsResult with request code
        // PermissionUtil.REQUEST_CAMERA_AUDIO_STORAGE.
        if (!permissionToRequestList.isEmpty()){
            // The request helper takes an array, so the list is converted to one sized to its
            // contents.
            String[] params = permissionToRequestList.toArray(new String[permissionToRequestList.size()]);
            View[] viewUp = {getAdView()};
            PermissionUtil.requestCameraAudioStoragePermission(getActivity(), getBigLayout(), viewUp, params);
        }else {
            openCamera();
        }

    }


    /**
     * Creates the CameraLoader with the face detection listener only when the setting enables it,
     * picks the camera from the settings, then loads it into previewBox.
     */
    private void openCamera(){
        // The permission result opens the camera just before the onResume that follows it.
        if (cameraLoader != null && cameraLoader.getCamera() != null)
            return;
        if (getSetting().getFaceDetection())
            cameraLoader = new CameraLoader(getActivity(), previewBox, faceDetectionLST);
        else
            cameraLoader = new CameraLoader(getActivity(), previewBox, null);
        // Set before loadCamera so the loader opens the camera chosen from the settings.
        cameraLoader.setCurrentCameraId(cameraLoader.getDefaultCameraId(getSetting()));
        cameraLoader.loadCamera();

        if (!cameraLoader.isFaceDetectionAvailable() || !getSetting().getFaceDetection())
            //if face detection is not available or not activated by user we react like a face is found. User can just press the shutter.
            handleFaceFound();
    }

    /**
     * Order matters: previewBox and flashBox are looked up first, and findAndSetActionButton runs
     * before findAndSetMessageLayout, so messageBox is still null while the buttons are wired but
     * is set before any click can reach it.
     */
    private void initialize()
    {
        previewBox = (FrameLayout) inflatedView.findViewById(R.id.preview_box);
        flashBox = inflatedView.findViewById(R.id.layout_flash);
        findAndSetAlarmTextView();
        findAndSetActionButton();
        findAndSetMessageLayout();
        findAndColorLayout();
    }


    /**
     * Fills the hour, minute, time format, alarm name and date views.
     */
    private void findAndSetAlarmTextView()
    {
        TextView textHour = (TextView) inflatedView.findViewById(R.id.textview_hour);
        TextView textMinute = (TextView) inflatedView.findViewById(R.id.textview_bold);
        TextView textTimeFormat = (TextView) inflatedView.findViewById(R.id.textview_time_format);
        TextView textName = (TextView) inflatedView.findViewById(R.id.textview_name);
        TextView textDate = (TextView) inflatedView.findViewById(R.id.textview_date);

        // After a snooze the shown time comes from AlarmRecord.getAlarmWithTimeDelayed(getAlarm(),
        // true) instead of from the stored alarm itself.
        if (wasAlarmSnoozed())
            AlarmRecord.fillViewFromAlarm(textHour, textMinute, textTimeFormat, AlarmRecord.getAlarmWithTimeDelayed(getAlarm(), true), getSetting());
        else
            AlarmRecord.fillViewFromAlarm(textHour, textMinute, textTimeFormat, getAlarm(), getSetting());
        textName.setText(getAlarm().getName());
        DateFormat df = DateFormat.getDateInstance(); //get default date format
        // Shows the date of the moment the screen opens, formatted for the device's default
        // locale.
        textDate.setText(df.format(System.currentTimeMillis()));
    }

    /**
     * Before a face is found the snap button only brings the help message back; handleFaceFound
     * later replaces that listener with the capture handlers.
     */
    private void findAndSetActionButton()
    {
        snapButton = (ImageButton) inflatedView.findViewById(R.id.button_snap);
        flashButton = (ImageButton) inflatedView.findViewById(R.id.button_flash);
        turnButton = (ImageButton) inflatedView.findViewById(R.id.button_turn);
        snoozeButton = (ImageButton) inflatedView.findViewById(R.id.button_snooze);

        //0 means no snooze, the snooze button is then left as is
        if (getAlarm().getSnoozeDuration() != AlarmRecord.SNOOZE_DURATION_NONE) {
            snoozeButton.setVisibility(View.VISIBLE);
            snoozeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Every button is disabled and the button row hidden so neither a capture nor
                    // a second snooze can start during the delay.
                    snapButton.setOnClickListener(null);
                    flashButton.setOnClickListener(null);
                    turnButton.setOnClickListener(null);
                    snoozeButton.setOnClickListener(null);
                    snoozeButton.setVisibility(View.INVISIBLE);
                    TextView howCameraTextView = (TextView) inflatedView.findViewById(R.id.textview_message_how_camera);
                    howCameraTextView.setVisibility(View.INVISIBLE);
                    messageBox.setVisibility(View.INVISIBLE);
                    RelativeLayout buttonBox = (RelativeLayout) inflatedView.findViewById(R.id.layout_button);
                    buttonBox.setVisibility(View.INVISIBLE);
                    TextView snoozeTextView = (TextView) inflatedView.findViewById(R.id.textview_snooze);
                    snoozeTextView.setVisibility(View.VISIBLE);
                    // Sound and vibration stop at once, while the actual snooze waits for the
                    // delay below.
                    getWakeHelper().stopMediaPlayer();
                    getWakeHelper().stopVibration();
                    // The Handler is created on the main thread inside the click, so snoozeDismiss
                    // runs there SNOOZE_TIMEOUT (2000 ms) later, leaving the snooze text visible
                    // meanwhile.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getWakeHelper().snoozeDismiss(getDatabaseHelper());
                        }
                    }, SNOOZE_TIMEOUT);
                }
            });
        }

        snapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Calls AnimationUtil.hideUp with true on the message box and restarts the expiry
                // timer, which later calls it with false for the same box.
                AnimationUtil.hideUp(mContext, messageBox, true);
                startMessageExpireTimeout();
            }
        });

        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Because isFlash starts true, the first tap switches to flash off; the icon
                // follows and the camera parameter is updated if a camera is open.
                isFlash = !isFlash;
                Drawable newlogo;
                if (isFlash)
                    newlogo = getResources().getDrawable(R.drawable.ic_flash_on_black_36dp);
                else
                    newlogo = getResources().getDrawable(R.drawable.ic_flash_off_black_36dp);
                flashButton.setImageDrawable(newlogo);
                setFlashCameraParam();
            }
        });

        turnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flash is applied again after the turn so the camera now in use gets the same
                // flash choice.
                if (cameraLoader != null){
                    cameraLoader.turnCamera();
                    setFlashCameraParam();
                }
            }
        });
    }


    /**
     * Starts the first expiry right away, so the message box hides MESSAGE_TIMEOUT (5000 ms) after
     * the screen is built.
     */
    private void findAndSetMessageLayout()
    {
        messageBox = (RelativeLayout) inflatedView.findViewById(R.id.layout_message);
        messageHandler = new Handler();
        startMessageExpireTimeout();
    }


    /**
     * Tints the info panel, the snooze text and the video progress wheel with the alarm's color
     * string, which Color.parseColor must accept; an unparsable value throws
     * IllegalArgumentException.
     */
    private void findAndColorLayout()
    {
        RelativeLayout infoLayout = (RelativeLayout) inflatedView.findViewById(R.id.layout_info);
        infoLayout.setBackgroundColor(Color.parseColor(getAlarm().getColor()));

        TextView snoozeTextView = (TextView) inflatedView.findViewById(R.id.textview_snooze);
        snoozeTextView.setBackgroundColor(Color.parseColor(getAlarm().getColor()));


        //set video loader color
        ProgressWheel progressWheel = (ProgressWheel) inflatedView.findViewById(R.id.loader_video_progress);
        progressWheel.setBarColor(Color.parseColor(getAlarm().getColor()));
    }


    /**
     * Handed to CameraLoader only when face detection is enabled in the settings.
     */
    private Camera.FaceDetectionListener faceDetectionLST = new Camera.FaceDetectionListener(){
        // FaceDetectionListener listens for faces and enables the shutter once one is found
        @Override
        public void onFaceDetection(Camera.Face[] faces, Camera camera) {
            //when a face is found
            if (faces.length > 0 && !faceDetected){
                // Detection can report faces many times; faceDetected makes sure the buttons are
                // rewired only on the first report.
                handleFaceFound();
            }
        }
    };


    /**
     * Arms the shutter: a tap takes a photo, a long press records a video. Both handlers first
     * check that a camera is open, then disable every button and stop the alarm sound and
     * vibration so only one capture can begin. It then hides the face search spinner and the
     * message and shows the how-to text.
     */
    private void handleFaceFound()
    {
        faceDetected = true;
        //snapButton: click to take snap, long click to take video
        snapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cameraLoader != null && cameraLoader.getCamera() != null){
                    TextView howCamerTextView = (TextView) inflatedView.findViewById(R.id.textview_message_how_camera);
                    howCamerTextView.setVisibility(View.INVISIBLE);

                    snapButton.setOnClickListener(null);
                    snapButton.setOnLongClickListener(null);
                    flashButton.setOnClickListener(null);
                    flashButton.setVisibility(View.GONE);
                    turnButton.setOnClickListener(null);
                    turnButton.setVisibility(View.GONE);
                    snoozeButton.setOnClickListener(null);
                    snoozeButton.setVisibility(View.GONE);
                    getWakeHelper().stopMediaPlayer();
                    getWakeHelper().stopVibration();

                    //flash is not actually on, we display an animation to simulate it. This is way more fast.
                    if (cameraLoader.isFrontCameraOpen() && isFlash){
                        flashBox.setVisibility(View.VISIBLE);}
                    cameraLoader.fixSensorDegree();//get and fix sensor correct degree
                    // takePicture calls shutterCLBK at capture time and then pictureCLBK with the
                    // JPEG bytes; no raw callback is requested.
                    cameraLoader.getCamera().takePicture(shutterCLBK, null, pictureCLBK);
                }
            }
        });

        snapButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (cameraLoader != null && cameraLoader.getCamera() != null){
                    // hide the how to use camera message
                    TextView howCameraTextView = (TextView) inflatedView.findViewById(R.id.textview_message_how_camera);
                    howCameraTextView.setVisibility(View.INVISIBLE);

                    //disabled buttons
                    snapButton.setOnClickListener(null);
                    snapButton.setOnLongClickListener(null);
                    flashButton.setOnClickListener(null);
                    flashButton.setVisibility(View.GONE);
                    turnButton.setOnClickListener(null);
                    turnButton.setVisibility(View.GONE);
                    snoozeButton.setOnClickListener(null);
                    snoozeButton.setVisibility(View.GONE);
                    getWakeHelper().stopMediaPlayer();
                    getWakeHelper().stopVibration();

                    cameraLoader.fixSensorDegree();//get and fix sensor correct degree

                    //begin capturing video with an asyncTask
                    RecordVideoTask recordVideoTask = new RecordVideoTask();
                    recordVideoTask.execute(null, null, null);
                }
                // Returning true consumes the long press, so the click listener does not also fire
                // for it.
                return true;
            }
        });
        AnimationUtil.expand(mContext, snapButton, 1);
        ProgressWheel loaderSearchFace = (ProgressWheel) inflatedView.findViewById(R.id.loader_search_face);
        loaderSearchFace.setVisibility(View.GONE);
        messageBox.setVisibility(View.INVISIBLE);
        TextView howCamerTextView = (TextView) inflatedView.findViewById(R.id.textview_message_how_camera);
        howCamerTextView.setVisibility(View.VISIBLE);
    }


    /**
     * Fires at the moment of capture: ends the simulated front flash started in the snap handler
     * and swaps the button row for the save spinner.
     */
    private Camera.ShutterCallback shutterCLBK = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
            if (cameraLoader.isFrontCameraOpen() && isFlash)
                //flash is not actually on, we display an animation to simulate it. This is way more fast.
                flashBox.setVisibility(View.INVISIBLE);
            showSaveLoader();
        }
    };


    /**
     * Hands the JPEG bytes to SaveSnapTask, so decoding, rotating and writing happen in the
     * background.
     */
    private Camera.PictureCallback pictureCLBK = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            SaveSnapTask task = new SaveSnapTask(data);
            task.execute();
        }
    };


    /**
     * Called from the snap button, the timer's onFinish and onPause. It releases the recorder and
     * then the camera; the alarm is not dismissed here but by VideoObserver once the file is
     * closed after writing.
     */
    private void stopVideoRecord()
    {
        snapButton.setOnClickListener(null);//make snapButton uninteractiv. Press many time could crash!
        showSaveLoader();
        videoLoader.releaseMediaRecorder(cameraLoader);
        cameraLoader.releaseCamera();
    }


    /**
     * Hides the button row and shows the save progress bar while a photo or video is being
     * written.
     */
    private void showSaveLoader()
    {
        RelativeLayout buttonBox = (RelativeLayout) inflatedView.findViewById(R.id.layout_button);
        buttonBox.setVisibility(View.INVISIBLE);
        ProgressBar loaderSave = (ProgressBar) inflatedView.findViewById(R.id.loader_save);
        loaderSave.setVisibility(View.VISIBLE);
    }


    /**
     * Clears any pending hide first, so repeated taps push the hide back instead of stacking
     * several.
     */
    private void startMessageExpireTimeout()
    {
        messageHandler.removeCallbacksAndMessages(null);//remove all tasks
        messageHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AnimationUtil.hideUp(mContext, messageBox, false);
            }
        }, MESSAGE_TIMEOUT);
    }

    /**
     * Does nothing without an open camera (permission pending or denied, or a turn to a camera
     * that failed to open), because the parameters are read from and written back to it.
     */
    private void setFlashCameraParam(){
        if (cameraLoader == null || cameraLoader.getCamera() == null)
            return;
        // The parameters are read, changed and written back as a whole, so only the flash mode can
        // differ after setParameters.
        Camera.Parameters cameraParam = cameraLoader.getCamera().getParameters();
        if (isFlash)
        {
            // Flash on is set only if the device has a flash and this camera lists FLASH_MODE_ON;
            // otherwise the parameters are written back unchanged.
            if (mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                List<String> supportedFlashModes = cameraParam.getSupportedFlashModes();
                if (supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_ON))
                {
                    cameraParam.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                }
            }
        }
        else
        {
            if (mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                // Turning the flash off checks only the device feature, not this camera's
                // supported modes.
                cameraParam.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
        }
        cameraLoader.getCamera().setParameters(cameraParam);
    }


    /**
     * These accessors read fields of the WakeUp host on every call, so they need the fragment to
     * be attached; getActivity() is null otherwise.
     */
    private WakeHelper getWakeHelper()
    {return ((WakeUp) getActivity()).wakeHelper;}

    private DatabaseHelper getDatabaseHelper()
    {return ((WakeUp) getActivity()).databaseHelper;}

    private AlarmRecord getAlarm()
    {return ((WakeUp) getActivity()).myAlarm;}

    private SettingData getSetting()
    {return ((WakeUp) getActivity()).mSetting;}

    private boolean wasAlarmSnoozed()
    {return ((WakeUp) getActivity()).wasAlarmSnoozed;}

    private View getAdView()
    {return ((WakeUp) getActivity()).mAdView;}

    private ViewGroup getBigLayout()
    {return ((WakeUp) getActivity()).bigLayout;}


    /**
     * Watches the result file for the event mask it is given, here CLOSE_WRITE, which arrives once
     * the writer has closed the file.
     */
    private class VideoObserver extends FileObserver{

        private boolean isTriggered = false;

        public VideoObserver(String path, int mask) {
            super(path, mask);
        }

        /**
         * FileObserver calls onEvent on its own background thread, so the dismiss is posted to the
         * UI thread; isTriggered and stopWatching let only the first event reach afterDismiss.
         */
        @Override
        public void onEvent(int event, String path) {
            if (!isTriggered){
                isTriggered = true;
                stopWatching();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getWakeHelper().afterDismiss();
                    }
                });
            }
        }
    }


    //this is a subclass to save snap after is has been taken.
    private class SaveSnapTask extends AsyncTask<Void, Void, Boolean>
    {
        //variables
        private byte[] pictureData;
        /**
         * Set in doInBackground and read in onPostExecute when the save succeeded.
         */
        private File pictureFile;
        /**
         * JPEG quality passed to Bitmap.compress on its 0 to 100 scale.
         */
        private static final int PICTURE_QUALITY = 80;

        public SaveSnapTask(byte[] data) {
            this.pictureData = data;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            pictureFile = cameraLoader.getSnapOutputMediaFile();
            if (pictureFile == null)//storage missing, nothing to save to
                return false;
            //get data and rotate
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes to full 32-bit color before the rotation step.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap resultBitmap = BitmapFactory.decodeByteArray(pictureData, 0, pictureData.length, options);
            // The rotation adds the EXIF degree to the sensor correction fixed before capture; for
            // example 90 and 0 rotate by 90, and the front camera flag is passed along as well.
            int degree = cameraLoader.getExifDegree() + cameraLoader.getFixedSensorDegree();
            resultBitmap = BitmapWorkerTask.getRotatedBitmapFromCamera(resultBitmap, degree, cameraLoader.isFrontCameraOpen());

            //save file
            try {
                // The stream is flushed and closed before returning true; an IOException while
                // opening or writing returns false, which makes onPostExecute finish the activity.
                FileOutputStream fos = new FileOutputStream(pictureFile);
                resultBitmap.compress(Bitmap.CompressFormat.JPEG, PICTURE_QUALITY, fos);
                fos.flush();
                fos.close();
                return true;
            } catch (IOException e) {return false;}
        }

        /**
         * Runs on the main thread after the save; any failed or cancelled save finishes the
         * activity without dismissing the alarm.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            //verify that task was not cancelled, because if cancelled, onPostExecute MUST be ignored
            if (result && !isCancelled()) {
                //we write exif information only if everything went smooth
                try {
                    // EXIF tags are written only after the JPEG exists; an IOException here is
                    // swallowed and the photo still counts as the result.
                    ExifInterface exif = new ExifInterface(pictureFile.getAbsolutePath());
                    exif.setAttribute(ExifInterface.TAG_USER_COMMENT, getAlarm().getName());//alarm name
                    exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_NORMAL);// ORIENTATION_NORMAL=1, cause was taken rotate by this App
                    exif.setAttribute(ExifInterface.TAG_MODEL, Build.MODEL);
                    exif.saveAttributes();
                } catch (IOException e) {}
                // The result path is set first and afterDismiss runs after it, the same order the
                // video path and VideoObserver follow.
                getWakeHelper().setResultPath(pictureFile.getAbsolutePath());
                getWakeHelper().afterDismiss();
            }
            else
                getActivity().finish();
        }
    }


    /**
     * Prepares the recorder in the background and starts recording back on the main thread.
     */
    private class RecordVideoTask extends AsyncTask<Void, Void, Boolean>
    {
        //execute to record video
        private File videoFile;
        private ProgressWheel recordingLoader;

        /**
         * The VideoLoader is built here with a timer whose onTick writes to recordingLoader; that
         * field is assigned in onPostExecute before videoLoader.startVideoRecording() is called.
         */
        public RecordVideoTask() {
            CountDownTimer timer = getTimer();
            videoLoader = new VideoLoader(timer);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            videoFile = VideoLoader.getVideoOutputMediaFile(mContext);//sets file storage
            // Uses the same degree sum as photos so the video is oriented the same way.
            int degree = cameraLoader.getExifDegree() + cameraLoader.getFixedSensorDegree();
            // Preparation runs in the background; a false result, a null videoLoader or no file
            // (storage missing) sends onPostExecute down the finish path.
            return (videoLoader != null && videoFile != null && videoLoader.prepareVideoRecorder(cameraLoader, videoFile, degree));//prepare video recorder
        }

        @Override
        protected void onPostExecute(Boolean result) {
            //verify that task was not cancelled and result is ok, because if cancelled, onPostExecute MUST be ignored
            if (result && !isCancelled()){
                // The video path becomes the result before recording starts, and VideoObserver
                // later watches that same path.
                getWakeHelper().setResultPath(videoFile.getAbsolutePath());

                // set recording progress loader
                recordingLoader = (ProgressWheel) inflatedView.findViewById(R.id.loader_video_progress);
                recordingLoader.setVisibility(View.VISIBLE);
                // The wheel starts empty; the timer's ticks fill it.
                recordingLoader.setProgress(0.0f);

                videoLoader.startVideoRecording();
                // pressing the snap button now stops the recording
                snapButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        stopVideoRecord();
                    }
                });

                //watch the saved file. When it is fully written the alarm is dismissed.
                videoObserver = new VideoObserver(getWakeHelper().getResultPath(), FileObserver.CLOSE_WRITE);
                videoObserver.startWatching(); //start watching file
            }
            else {// prepare not ok, close the activity
                getActivity().finish();
            }
        }

        /**
         * Counts down 16000 ms in 1000 ms ticks, filling the progress wheel with the elapsed share
         * and stopping the recording when it ends.
         */
        private CountDownTimer getTimer()
        {
            //create and returns timer
            CountDownTimer timer = new CountDownTimer(16000L, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Elapsed time is the total minus what is left; with 12000 ms left, 4000 ms
                    // have passed and the wheel is set to 4000 / 16000 = 0.25.
                    long millisFromStart = 16000L - millisUntilFinished;
                    recordingLoader.setProgress(millisFromStart / 16000.0F);//set progress
                }
                @Override
                public void onFinish() {
                    // When the countdown ends the recording is stopped just as a tap on the snap
                    // button would stop it.
                    stopVideoRecord();
                }
			};
            return timer;
        }
    }//end AsyncTask subclass 'RecordVideoTask'
}
