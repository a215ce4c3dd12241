package com.cyrero.movetime.wifiwatch.files;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.ImageView;

import com.cyrero.movetime.wifiwatch.common.ExecutorHolder;
import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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

    /**
     * The cache file of a cloud file id, whether or not it has been fetched yet; null for an empty
     * id or before the app is set up.
     */
    public static File getCacheFile(String fid) {
        if (TextUtils.isEmpty(fid) || WifiWatchApp.getApplication() == null) {
            return null;
        }
        File dir = new File(WifiWatchApp.getApplication().getCacheDir(), "image");
        // The folder is made here, so that a download can write the file into it.
        dir.mkdirs();
        return new File(dir, fid);
    }

    /**
     * Shows the cached copy of a cloud file id. Without an id or a cached copy the placeholder
     * shows; a copy that cannot be decoded shows the error image.
     */
    public static void showImage(Context context, ImageView view, String fid, int placeholderRes, int errorRes) {
        if (TextUtils.isEmpty(fid)) {
            view.setImageResource(placeholderRes);
            return;
        }
        File file = new File(new File(context.getCacheDir(), "image"), fid);
        if (!file.isFile()) {
            view.setImageResource(placeholderRes);
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        } else {
            view.setImageResource(errorRes);
        }
    }

    /**
     * Shows the placeholder, then the image downloaded from the URL on a pool thread; a failed
     * download or decode shows the error image.
     */
    public static void loadImage(final ImageView view, final String url, int placeholderRes, final int errorRes) {
        view.setImageResource(placeholderRes);
        ExecutorHolder.getCachedExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    InputStream in = connection.getInputStream();
                    try {
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    Logger.warn(TAG, "loadImage " + url + " failed", e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                final Bitmap result = bitmap;
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            view.setImageBitmap(result);
                        } else {
                            view.setImageResource(errorRes);
                        }
                    }
                });
            }
        });
    }
}
