package com.gardavex.snapmeup.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;

import com.gardavex.snapmeup.R;

public class PermissionUtil {

    public static final int REQUEST_STORAGE = 0;
    public static final int REQUEST_CAMERA_AUDIO_STORAGE = 1;
    public static final int REQUEST_READ_PHONE_STATE = 2;
    public static final String[] CAMERA_AUDIO_STORAGE_PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static void requestStoragePermission(final Activity activity, ViewGroup bigLayout, View[] moveView) {
        requestPermission(activity, bigLayout, moveView, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                R.string.permission_storage_rationale, REQUEST_STORAGE);
    }

    public static void requestReadPhoneStatePermission(final Activity activity, ViewGroup bigLayout, View[] moveView) {
        requestPermission(activity, bigLayout, moveView, Manifest.permission.READ_PHONE_STATE,
                R.string.permission_read_phone_state_rationale, REQUEST_READ_PHONE_STATE);
    }

    private static void requestPermission(final Activity activity, ViewGroup bigLayout, View[] moveView,
                                          final String permission, int rationale, final int requestCode) {
        // Permission has not been granted and must be requested.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                permission)) {
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            // Display a SnackBar with a button to request the missing permission.
            Snackbar snack = Util.getStyledSnackBar(activity, bigLayout, moveView,
                    rationale, Snackbar.LENGTH_INDEFINITE);
            snack.setAction(R.string.general_ok_caps, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{permission},
                            requestCode);
                }
            });
            snack.show();
        } else {
            // The permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions(activity, new String[]{permission},
                    requestCode);
        }
    }

    public static void requestCameraAudioStoragePermission(final Activity activity, ViewGroup bigLayout,
                                                           View[] moveView, final String[] params) {
        // Permission has not been granted and must be requested.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.CAMERA) ||
                ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.RECORD_AUDIO)) {
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            // Display a SnackBar with a button to request the missing permission.
            Snackbar snack = Util.getStyledSnackBar(activity, bigLayout, moveView,
                    R.string.permission_camera_audio_storage_rationale, Snackbar.LENGTH_INDEFINITE);
            snack.setAction(R.string.general_ok_caps, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityCompat.requestPermissions(activity,
                            params,
                            REQUEST_CAMERA_AUDIO_STORAGE);
                }
            });
            snack.show();
        } else {
            // Permissions have not been granted yet. Request them directly.
            ActivityCompat.requestPermissions(activity, params,
                    REQUEST_CAMERA_AUDIO_STORAGE);
        }
    }

    public static void showSnackBarPermissionNotGranted(Context context, ViewGroup bigLayout,
                                                        View[] moveView) {
        Snackbar snack = Util.getStyledSnackBar(context, bigLayout, moveView,
                R.string.permission_not_granted, Snackbar.LENGTH_SHORT);
        snack.show();
    }

    public static boolean verifyPermissions(int[] grantResults) {
        // At least one result must be checked.
        if (grantResults.length < 1) {
            return false;
        }
        // Verify that each required permission has been granted, otherwise return false.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
