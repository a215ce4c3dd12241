/*
 * Renders a View into a bitmap taller than the view by a padding given in dp, fills that top band
 * with a color, and writes the result as a PNG into the app data directory, returning its path.
 * One shared instance keeps the last file name, so each capture deletes the previous file, and
 * static fields keep the last capture's size. takeScreenshot sizes the bitmap, draws the view,
 * composes, then calls saveBitmap, which needs fileName already set.
 */
package com.cyrero.movetime.wifiwatch.smartband2.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ScreenshotUtil {
    private String fileName = null;
    private Context context;
    private static ScreenshotUtil instance;

    private static int screenshotWidth;
    private static int screenshotHeight;

    private ScreenshotUtil(Context context) {
        this.context = context;
    }

    /**
     * The context of the first call is kept for the life of the instance; contexts passed later
     * are ignored.
     */
    public static ScreenshotUtil getInstance(Context context) {
        if (instance == null) {
            instance = new ScreenshotUtil(context);
        }
        return instance;
    }

    public static int getScreenshotHeight() {
        return screenshotHeight;
    }

    public static int getScreenshotWidth() {
        return screenshotWidth;
    }

    public String takeScreenshot(View view, int phoneResId, int navigationBarColor, int padding) {
        // padding is in dp; its pixel value becomes the height of the colored band above the view
        // content.
        int actionBarHeight = (int) WifiWatchApp.dpToPx(padding);

        // Removes the previous capture, resolved by name through getFileStreamPath, before a new
        // timestamped name replaces it.
        if (fileName != null) {
            File file = context.getFileStreamPath(fileName);
            if (file.exists()) {
                file.delete();
            }
        }
        fileName = System.currentTimeMillis() + "_snapshot.png";

        int width = view.getWidth();
        final int widthPadding = 0;
        width += widthPadding;
        int height = view.getHeight();
        int heightPadding = actionBarHeight;
        // Example: a 1080 x 1920 view with padding converting to 168 px yields a 1080 x 2088
        // bitmap and stored size.
        height += heightPadding;
        screenshotWidth = width;
        screenshotHeight = height;

        Bitmap contentBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (contentBitmap == null) {
            return null;
        }
        Canvas contentCanvas = new Canvas(contentBitmap);
        // The view fills only the top rows; the last heightPadding rows stay transparent until
        // composeBitmap shifts them off the bottom.
        view.draw(contentCanvas);
        Bitmap phoneBitmap = BitmapFactory.decodeResource(context.getResources(), phoneResId);
        // navigationBarColor is a color resource id, resolved here to the ARGB value that fills
        // the band.
        Bitmap mergedBitmap = composeBitmap(contentBitmap, widthPadding, heightPadding, phoneBitmap, context.getResources().getColor(navigationBarColor));
        return saveBitmap(mergedBitmap);
    }

    /**
     * The output is the same size as the source. Drawing the source shifted down by paddingTop
     * leaves a color band at the top and pushes the transparent bottom strip outside the bitmap.
     */
    private Bitmap composeBitmap(Bitmap srcBitmap, int paddingLeft, int paddingTop, Bitmap destBitmap, int color) {
        int width = srcBitmap.getWidth();
        int height = srcBitmap.getHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap newb = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (newb == null) {
            return null;
        }
        Canvas canvas = new Canvas(newb);
        canvas.drawColor(color);
        Rect rect = new Rect();
        rect.set(0, 0, width, height);
        canvas.drawBitmap(srcBitmap, paddingLeft, paddingTop, null);
        canvas.save();
        canvas.restore();
        return newb;
    }

    /**
     * Returns null only for a null bitmap. The returned string joins directory and name with no
     * separator added, so it names the written file only if getDataDir ends with one.
     */
    public String saveBitmap(Bitmap bitmap) {
        String destPath = null;
        if (bitmap == null) {
            return null;
        }
        FileOutputStream out = null;
        try {
            destPath = WifiWatchApp.getDataDir();
            File destFile = new File(destPath, fileName);
            if (destFile.exists()) {
                destFile.delete();
            }
            out = new FileOutputStream(destFile);
            // PNG is lossless, so the quality argument 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (FileNotFoundException e) {
        } finally {
            // Flushing and closing in finally releases the stream even when compress throws.
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (IOException ex) {

                }
            }
        }
        return destPath + fileName;
    }
}
