/*
 * Runs a tutorial capture screen. On each resume it checks camera, audio and storage permissions,
 * then opens the front camera into previewBox. When a face is detected, or when the device has no
 * face detection, the snap button is enabled: a tap takes a photo that SaveSnapTask rotates and
 * writes, and a long press starts RecordVideoTask for a clip of up to 16 seconds. Either path
 * stores the file path on the hosting Tutorial activity and moves it to the result fragment, or
 * closes the activity on failure. The shared cameraLoader, videoLoader and faceDetected fields
 * carry state between these callbacks.
 */
package com.gardavex.snapmeup.fragment;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.FileObserver;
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
import com.gardavex.snapmeup.Tutorial;
import com.gardavex.snapmeup.camera.CameraLoader;
import com.gardavex.snapmeup.camera.VideoLoader;
import com.gardavex.snapmeup.task.BitmapWorkerTask;
import com.gardavex.snapmeup.util.AnimationUtil;
import com.gardavex.snapmeup.util.PermissionUtil;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SnapTutorialFragment extends Fragment {
    private Context mContext;
    private View inflatedView;

    private FrameLayout previewBox;
    private CameraLoader cameraLoader;
    private VideoLoader videoLoader;
    private ImageButton snapButton;

    /**
     * Makes handleFaceFound run once, although the face listener fires for every frame that has a
     * face; it is also set when face detection is unavailable.
     */
    private boolean faceDetected = false;
    // Held here so the observer is not collected while the recording runs.
    private FileObserver videoObserver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        inflatedView = inflater.inflate(R.layout.fragment_tutorial_snap, container, false);
        // The hosting activity is cast to Tutorial in several places, so this fragment only works
        // inside that activity.
        mContext = getActivity();
        initialize();
        return inflatedView;
    }

    @Override
    public void onPause() {
        // A recording in progress is stopped through stopVideoRecord first, which also clears the
        // tap listener and shows the save loader, before the recorder and camera are released.
        if (cameraLoader != null) {
            if (videoLoader != null) {
                if (videoLoader.isRecording()) {
                    stopVideoRecord();
                }
                videoLoader.releaseMediaRecorder(cameraLoader);
            }
            cameraLoader.releaseCamera();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The permission check runs again on every resume, so the camera released in onPause is
        // opened again here.
        checkOpenCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch(requestCode) {
            // PermissionUtil.REQUEST_CAMERA_AUDIO_STORAGE is the camera, audio and storage request.
            // If any permission is denied, a tap on the preview closes the activity.
            case PermissionUtil.REQUEST_CAMERA_AUDIO_STORAGE: {
                // Opening here covers the case where the user grants the permissions in the system
                // dialog.
                if (PermissionUtil.verifyPermissions(grantResults)) {
                    openCamera();
                } else {
                    View[] viewUp = {null};
                    PermissionUtil.showSnackBarPermissionNotGranted(mContext, getBigLayout(), viewUp);
                    // With the permissions refused the screen cannot work, so the preview becomes
                    // a button that closes the activity.
                    previewBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getActivity().finish();
                        }
                    });
                }
                break;
            }
            default: {
                // Other request codes are passed on to the base class unchanged.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    private void checkOpenCamera() {
        // Only the permissions not yet granted are collected; if, for example, camera is granted
        // but audio and storage are not, just those two are requested, and an empty list opens the
        // camera directly.
        List<String> permissionToRequestList = new ArrayList<>();
        for (int i = 0; i < PermissionUtil.CAMERA_AUDIO_STORAGE_PERMISSIONS.length; ++i) {
            if (ActivityCompat.checkSelfPermission(mContext, PermissionUtil.CAMERA_AUDIO_STORAGE_PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED) {
                permissionToRequestList.add(PermissionUtil.CAMERA_AUDIO_STORAGE_PERMISSIONS[i]);
            }
        }

        if (!permissionToRequestList.isEmpty()) {
            String[] params = permissionToRequestList.toArray(
                    new String[permissionToRequestList.size()]);
            View[] viewUp = {null};
            PermissionUtil.requestCameraAudioStoragePermission(getActivity(),
                    getBigLayout(), viewUp, params);
        } else {
            openCamera();
        }
    }

    private void openCamera() {
        // The permission result opens the camera just before the onResume that follows it.
        if (cameraLoader != null && cameraLoader.getCamera() != null)
            return;
        // The loader draws into previewBox and reports faces to faceDetectionLST; the front camera
        // id must be set before loadCamera.
        cameraLoader = new CameraLoader(getActivity(), previewBox, faceDetectionLST);
        cameraLoader.setCurrentCameraId(cameraLoader.getFrontCameraId());
        cameraLoader.loadCamera();
        // Without face detection nothing would ever call handleFaceFound, so the buttons are
        // enabled at once.
        if (!cameraLoader.isFaceDetectionAvailable()) {
            handleFaceFound();
        }
    }

    private void initialize() {
        previewBox = (FrameLayout) inflatedView.findViewById(R.id.preview_box);
        findAndSetActionButton();
    }

    private void  findAndSetActionButton() {
        snapButton = (ImageButton) inflatedView.findViewById(R.id.button_snap);
    }

    /**
     * Sets the flag, installs the tap (photo) and long-press (video) actions, shows the button and
     * swaps the face-search loader for the instruction text.
     */
    private void handleFaceFound() {
        faceDetected = true;

        snapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cameraLoader != null && cameraLoader.getCamera() != null) {
                    // Both listeners are removed before capturing so a second tap or long press
                    // cannot start another capture while this one is pending.
                    snapButton.setOnClickListener(null);
                    snapButton.setOnLongClickListener(null);
                    // The fixed sensor degree recorded here is later added to the EXIF degree by
                    // SaveSnapTask and RecordVideoTask to rotate the output.
                    cameraLoader.fixSensorDegree();
                    // No raw callback is given; the shutter callback updates the UI and
                    // pictureCLBK receives the JPEG bytes.
                    cameraLoader.getCamera().takePicture(shutterCLBK, null, pictureCLBK);
                }
            }
        });

        snapButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (cameraLoader != null && cameraLoader.getCamera() != null) {
                    TextView messageText = (TextView) inflatedView.findViewById(R.id.textview_message_how_camera);
                    messageText.setVisibility(View.INVISIBLE);

                    snapButton.setOnClickListener(null);
                    snapButton.setOnLongClickListener(null);
                    cameraLoader.fixSensorDegree();
                    // The task constructor builds a new VideoLoader, so the fragment's videoLoader
                    // field always refers to the latest recording.
                    RecordVideoTask recordVideoTask = new RecordVideoTask();
                    recordVideoTask.execute(null, null, null);
                }
                // Returning true consumes the long press so the click listener does not also run.
                return true;
            }
        });

        AnimationUtil.expand(mContext, snapButton, 1f);

        ProgressWheel loaderSearchFace = (ProgressWheel) inflatedView.findViewById(R.id.loader_search_face);
        loaderSearchFace.setVisibility(View.GONE);
        TextView messageText = (TextView) inflatedView.findViewById(R.id.textview_message_how_camera);
        messageText.setVisibility(View.VISIBLE);
    }

    private Camera.FaceDetectionListener faceDetectionLST = new Camera.FaceDetectionListener() {
        @Override
        public void onFaceDetection(Camera.Face[] faces, Camera camera) {
            // Only the first callback with at least one face enables the buttons.
            if (faces.length > 0 && !faceDetected) {
                handleFaceFound();
            }
        }
    };

    private Camera.ShutterCallback shutterCLBK = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
            // Hides the instruction and shows the save spinner as soon as the shutter fires,
            // before the image data arrives.
            TextView messageText = (TextView) inflatedView.findViewById(R.id.textview_message_how_camera);
            messageText.setVisibility(View.INVISIBLE);
            showSaveLoader();
        }
    };

    private Camera.PictureCallback pictureCLBK = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // Decoding and writing the JPEG happen off the UI thread in SaveSnapTask.
            SaveSnapTask task = new SaveSnapTask(data);
            task.execute();
        }
    };

    private class SaveSnapTask extends AsyncTask<Void, Void, Boolean> {
        private static final int PICTURE_QUALITY = 80;

        private byte[] pictureData;
        private File pictureFile;

        public SaveSnapTask(byte[] data) {
            this.pictureData = data;
        }

        /**
         * Decodes the JPEG, rotates it, and re-encodes it at quality 80 into the snap output file.
         * Returns false when there is no output file (storage missing) or writing it throws an
         * IOException.
         */
        protected Boolean doInBackground(Void... params) {
            pictureFile = cameraLoader.getSnapOutputMediaFile();
            if (pictureFile == null)
                return false;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap dataBitmap = BitmapFactory.decodeByteArray(pictureData, 0, pictureData.length, options);
            // Both angles are summed, for example an EXIF degree of 90 plus a fixed sensor degree
            // of 180 gives 270; the front-camera flag is passed along with it.
            int rotation = cameraLoader.getExifDegree() + cameraLoader.getFixedSensorDegree();
            Bitmap resultBitmap = BitmapWorkerTask.getRotatedBitmapFromCamera(dataBitmap, rotation,
                    cameraLoader.isFrontCameraOpen());

            Boolean success;
            try {
                FileOutputStream fos = new FileOutputStream(pictureFile);
                resultBitmap.compress(Bitmap.CompressFormat.JPEG, PICTURE_QUALITY, fos);
                fos.flush();
                fos.close();
                success = true;
            } catch (IOException e) {
                success = false;
            }

            return success;
        }

        protected void onPostExecute(Boolean result) {
            // The pixels are already rotated, so the orientation tag is written as normal; EXIF
            // errors are ignored so the result is still shown.
            if(result && !isCancelled()) {
                try {
                    ExifInterface exif = new ExifInterface(pictureFile.getAbsolutePath());
                    exif.setAttribute(ExifInterface.TAG_USER_COMMENT, mContext.getResources().getString(R.string.activity_tutorial));
                    exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
                    exif.setAttribute(ExifInterface.TAG_MODEL, Build.MODEL);
                    exif.saveAttributes();
                } catch (IOException ignored) {}
                ((Tutorial)getActivity()).setResultPath(pictureFile.getAbsolutePath());
                ((Tutorial)getActivity()).goToResultTutorialFragment();
            } else {
                // A missing output file or a write error ends the tutorial activity.
                getActivity().finish();
            }
        }
    }

    /**
     * Watches the video file and opens the result fragment on the first event only, then stops
     * watching. FileObserver delivers events on a background thread, so the fragment switch is
     * posted to the UI thread.
     */
    private class VideoObserver extends FileObserver {
        private boolean isTriggered;

        public VideoObserver(String path, int mask) {
            super(path, mask);
            this.isTriggered = false;
        }

        @Override
        public void onEvent(int event, String path) {
            if (!isTriggered) {
                this.isTriggered = true;
                this.stopWatching();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((Tutorial) getActivity()).goToResultTutorialFragment();
                    }
                });
            }
        }
    }

    private class RecordVideoTask extends AsyncTask<Void, Void, Boolean> {
        private File videoFile;
        private ProgressWheel recordingLoader;

        public RecordVideoTask() {
            CountDownTimer timer = getTimer();
            videoLoader = new VideoLoader(timer);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The rotation uses the same sum as the photo path; the && chain calls
            // prepareVideoRecorder only when a file was obtained, and false is returned otherwise.
            videoFile = VideoLoader.getVideoOutputMediaFile(mContext);
            int rotationDegree = cameraLoader.getExifDegree() + cameraLoader.getFixedSensorDegree();
            return videoLoader != null && videoFile != null &&
                    videoLoader.prepareVideoRecorder(cameraLoader, videoFile, rotationDegree);
        }

        @Override
        protected void onPostExecute(Boolean prepared) {
            // The result path is stored before recording starts, so it is already set when
            // VideoObserver later opens the result fragment.
            if (prepared && !isCancelled()) {
                ((Tutorial)getActivity()).setResultPath(videoFile.getAbsolutePath());

                // recordingLoader must be assigned before recording starts, because the timer's
                // onTick draws progress on it.
                recordingLoader = (ProgressWheel) inflatedView.findViewById(R.id.loader_video_progress);
                recordingLoader.setVisibility(View.VISIBLE);
                recordingLoader.setProgress(0.f);
                videoLoader.startVideoRecording();

                // add a click listener to end recording
                snapButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        stopVideoRecord();
                    }
                });

                // start observing the file
                videoObserver = new VideoObserver(videoFile.getAbsolutePath(), FileObserver.CLOSE_WRITE);
                // CLOSE_WRITE fires once the recorder has finished writing the file, which is when
                // the clip is ready to show.
                videoObserver.startWatching();
            } else {
                getActivity().finish();
            }
        }

        private CountDownTimer getTimer() {
            // Counts down 16 seconds in 1-second ticks; with 12000 ms left, 4000 ms have elapsed
            // and the progress is 4000/16000 = 0.25. onFinish stops the recording at the limit.
            CountDownTimer timer = new CountDownTimer(16000L, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    long millisCounterElapsed = 16000L - millisUntilFinished;
                    recordingLoader.setProgress(millisCounterElapsed/16000.0f);
                }

                @Override
                public void onFinish() {
                    stopVideoRecord();
                }
            };
            return timer;
        }
    }

    /**
     * Clears the tap listener so recording cannot be stopped twice from the button, then releases
     * the recorder before the camera. The result fragment is opened by VideoObserver once the file
     * is closed, not here.
     */
    private void stopVideoRecord() {
        snapButton.setOnClickListener(null);
        showSaveLoader();
        videoLoader.releaseMediaRecorder(cameraLoader);
        cameraLoader.releaseCamera();
    }

    /**
     * Used by both the photo shutter and the end of a recording to replace the buttons with the
     * save spinner.
     */
    private void showSaveLoader() {
        RelativeLayout buttonLayout = (RelativeLayout) inflatedView.findViewById(R.id.layout_button);
        buttonLayout.setVisibility(View.INVISIBLE);
        ProgressBar saveProgress = (ProgressBar) inflatedView.findViewById(R.id.loader_save);
        saveProgress.setVisibility(View.VISIBLE);
    }

    private ViewGroup getBigLayout() {
        // The Tutorial activity's bigLayout is the view passed to PermissionUtil for its
        // permission messages.
        return ((Tutorial)getActivity()).bigLayout;
    }
}
