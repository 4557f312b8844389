package com.gardavex.snapmeup.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import java.io.File;

public class FileUtil {

    /**
     * Compared with the whole uri string, which must match exactly.
     */
    private static final String NO_TONE = "no_tone";

    /**
     * True when the uri can be opened for reading: a ringtone, a picked music file or an
     * android.resource://.../raw/... tone. Null, "no_tone" and any failure give false.
     */
    public static boolean isAudioUriValid(Context context, Uri uri) {
        if (uri == null || NO_TONE.equals(uri.toString())) {
            return false;
        }

        try {
            // The content resolver handles content://, file:// and android.resource:// uris;
            // default ringtone uris are resolved by the settings provider.
            AssetFileDescriptor fileDescriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r");
            // A provider may return null instead of throwing.
            if (fileDescriptor == null) {
                return false;
            }
            // Opened only as a test, so it is closed at once.
            fileDescriptor.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True for an existing, readable, non-empty file (snaps and .mp4 videos alike).
     */
    public static boolean isImagePathValid(String path) {
        if (path == null) {
            return false;
        }

        File file = new File(path);
        // Directories, unreadable files and empty files all give false.
        return file.isFile() && file.canRead() && file.length() > 0;
    }
}
