package com.gardavex.snapmeup.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Surface that shows the preview of a camera opened by CameraLoader, and runs face detection
 * when a listener is given and the camera supports it. CameraLoader releases the camera.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private Camera mCamera;
    private Camera.FaceDetectionListener faceDetectionListener;
    /**
     * Set only while detection runs. The camera throws if detection is started when it is already
     * running.
     */
    private boolean faceDetectionStarted = false;

    public CameraPreview(Context context, Camera camera, Camera.FaceDetectionListener faceDetectionListener) {
        super(context);
        this.mCamera = camera;
        this.faceDetectionListener = faceDetectionListener;

        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // With no surface there is nothing to attach the preview to.
        if (holder.getSurface() == null) {
            return;
        }

        // The preview has to be stopped before the surface is set again.
        try {
            // This clears the flag, so startPreview can start detection again on the new surface.
            stopFaceDetection();
            mCamera.stopPreview();
        } catch (RuntimeException e) {
            // The preview was not running
        }

        startPreview(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Nothing to do here: CameraLoader stops the preview and releases the camera.
    }

    public boolean isFaceDetectionStarted() {
        return faceDetectionStarted;
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
            // Runs only after startPreview returns. If anything above throws, the flag stays
            // false.
            startFaceDetection();
        } catch (IOException | RuntimeException e) {
            // The preview stays blank (or the camera was released meanwhile); CameraLoader still
            // releases the camera.
        }
    }

    // Must run after startPreview
    private void startFaceDetection() {
        // Skipped with no listener, when detection is already started, or when the camera reports
        // no face support (a maximum of 0 faces).
        if (faceDetectionListener == null || faceDetectionStarted
                || mCamera.getParameters().getMaxNumDetectedFaces() <= 0) {
            return;
        }
        mCamera.setFaceDetectionListener(faceDetectionListener);
        mCamera.startFaceDetection();
        // Set only after the start returns. If the start throws, the flag stays false.
        faceDetectionStarted = true;
    }

    private void stopFaceDetection() {
        if (faceDetectionStarted) {
            // The flag is cleared first, so a throwing stop still leaves it false and a later
            // start can try again.
            faceDetectionStarted = false;
            mCamera.stopFaceDetection();
        }
    }
}
