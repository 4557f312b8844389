/*
 * Checks FileUtil's two validity tests against real temporary files under Robolectric. An audio
 * Uri passes only when it can be opened, whether it points to a file or to a bundled raw resource.
 * An image path passes only for an existing file with content. Null input, the "no_tone" Uri and a
 * path with ".gone" appended, which is never created, must all fail.
 */
package com.gardavex.snapmeup;

import android.content.Context;
import android.net.Uri;

import com.gardavex.snapmeup.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void audioUriIsValidOnlyWhenItOpens() throws Exception {
        File music = File.createTempFile("music", ".ogg");
        // One byte is enough for the file to count as present and non-empty.
        Files.write(music.toPath(), new byte[]{1});
        assertFalse(FileUtil.isAudioUriValid(context, null));
        assertFalse(FileUtil.isAudioUriValid(context, Uri.parse("no_tone")));
        assertTrue(FileUtil.isAudioUriValid(context, Uri.fromFile(music)));
        assertTrue(FileUtil.isAudioUriValid(context, Uri.parse("android.resource://" + context.getPackageName() + "/raw/sea_waves")));
        assertFalse(FileUtil.isAudioUriValid(context, Uri.fromFile(new File(music.getPath() + ".gone"))));
    }

    @Test
    public void imagePathIsValidForAReadableNonEmptyFile() throws Exception {
        // A ".mp4" file under a "VID_" name passes, so the check depends on the file existing and
        // having content, not on its extension.
        File video = File.createTempFile("VID_", ".mp4");
        File empty = File.createTempFile("IMG_", ".jpg");
        Files.write(video.toPath(), new byte[]{1});
        assertTrue(FileUtil.isImagePathValid(video.getPath()));
        assertFalse(FileUtil.isImagePathValid(empty.getPath()));
        assertFalse(FileUtil.isImagePathValid(null));
        assertFalse(FileUtil.isImagePathValid(video.getPath() + ".gone"));
    }
}
