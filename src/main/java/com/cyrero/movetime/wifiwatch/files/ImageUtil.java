package com.cyrero.movetime.wifiwatch.files;

import android.content.Context;

import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Local copies of the account images, kept in the app's cache under "image/<file id>".
 */
public class ImageUtil {
    private static final String TAG = "ImageUtil";

    /**
     * Copies an image the app already holds (e.g. an uploaded avatar) into the cache under the
     * file id the cloud gave it, so it need not be downloaded again.
     */
    public static void copyToCache(File file, Context context, String fid) {
        File dir = new File(context.getCacheDir(), "image");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Logger.warn(TAG, "cannot create " + dir);
            return;
        }
        try {
            Files.copy(file.toPath(), new File(dir, fid).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            Logger.warn(TAG, "copyToCache " + fid + " failed", e);
        }
    }
}
