package com.cyrero.movetime.wifiwatch.smartband2.camera.app;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Camera helpers of the remote camera: whether a camera can be opened, orientations, preview and
 * picture sizes, and saving a picture to the gallery.
 */
public class CameraHelper {
    private static final String TAG = "CameraHelper";
    /** Degrees past a 45° boundary before the rounded orientation changes. */
    private static final int ORIENTATION_HYSTERESIS = 5;
    private static final double PICTURE_RATIO_TOLERANCE = 0.07;
    private static final double PREVIEW_RATIO_TOLERANCE = 0.2;

    /** The watch asked the camera screen to close. */
    public static boolean exitRequested = false;
    /** The camera screen has the camera. */
    public static boolean cameraRunning = false;

    private static final CameraHelper instance = new CameraHelper();

    public static CameraHelper getInstance() {
        return instance;
    }

    /** Another app holds the camera (our own camera screen does not count). */
    public static boolean isCameraInUse(Context context) {
        if (cameraRunning) {
            return false;
        }
        Camera camera = null;
        try {
            camera = Camera.open();
            return false;
        } catch (RuntimeException e) {
            Log.i(TAG, "camera in use: " + e);
            return true;
        } finally {
            if (camera != null) {
                camera.release();
            }
        }
    }

    public static boolean hasCamera(Context context) {
        return Camera.getNumberOfCameras() > 0;
    }

    /** The device orientation rounded to 0, 90, 180 or 270, keeping the last value near a boundary. */
    public static int roundOrientation(int orientation, int orientationHistory) {
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return orientationHistory;
        }
        boolean changeOrientation;
        if (orientationHistory == OrientationEventListener.ORIENTATION_UNKNOWN) {
            changeOrientation = true;
        } else {
            int dist = Math.abs(orientation - orientationHistory);
            dist = Math.min(dist, 360 - dist);
            changeOrientation = dist >= 45 + ORIENTATION_HYSTERESIS;
        }
        if (changeOrientation) {
            return ((orientation + 45) / 90 * 90) % 360;
        }
        return orientationHistory;
    }

    /** The rotation of a picture taken at that device orientation with that camera. */
    public static int adjustOrientation(int orientation, int cameraId) {
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return orientation;
        }
        CameraInfo info = new CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
            return (info.orientation - orientation + 360) % 360;
        }
        return (info.orientation + orientation) % 360;
    }

    public static int getDisplayRotation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /** What Camera.setDisplayOrientation needs for the preview to stand upright. */
    public static int getDisplayOrientation(int degrees, int cameraId) {
        CameraInfo info = new CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
            int result = (info.orientation + degrees) % 360;
            return (360 - result) % 360; // the front preview is mirrored
        }
        return (info.orientation - degrees + 360) % 360;
    }

    private static double longOverShort(double ratio) {
        return ratio != 0 && ratio < 1 ? 1 / ratio : ratio;
    }

    private static double ratioOf(Size size) {
        return longOverShort((double) size.width / size.height);
    }

    /**
     * The preview sizes no larger than the screen, near the ratio where some are (a ratio of 0
     * keeps every ratio); null for a null list.
     */
    public static List<Size> filterSizesByRatio(Context context, List<Size> sizes, double ratio) {
        if (sizes == null) {
            return null;
        }
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int screenLong = Math.max(dm.widthPixels, dm.heightPixels);
        int screenShort = Math.min(dm.widthPixels, dm.heightPixels);
        List<Size> fitting = new ArrayList<>();
        for (Size size : sizes) {
            if (Math.max(size.width, size.height) <= screenLong && Math.min(size.width, size.height) <= screenShort) {
                fitting.add(size);
            }
        }
        if (fitting.isEmpty()) {
            fitting.addAll(sizes);
        }
        double target = longOverShort(ratio);
        if (target == 0) {
            return fitting;
        }
        List<Size> matching = new ArrayList<>();
        for (Size size : fitting) {
            if (Math.abs(ratioOf(size) - target) <= PREVIEW_RATIO_TOLERANCE) {
                matching.add(size);
            }
        }
        return matching.isEmpty() ? fitting : matching;
    }

    /** The picture sizes of the ratio where there are some, else all (a ratio of 0 keeps all). */
    public static List<Size> filterPictureSizes(Context context, List<Size> sizes, double ratio) {
        List<Size> result = new ArrayList<>();
        if (sizes == null) {
            return result;
        }
        double target = longOverShort(ratio);
        for (Size size : sizes) {
            if (target == 0 || Math.abs(ratioOf(size) - target) <= PICTURE_RATIO_TOLERANCE) {
                result.add(size);
            }
        }
        if (result.isEmpty()) {
            result.addAll(sizes);
        }
        return result;
    }

    public static long getAvailableBytes(String path) {
        try {
            return new StatFs(path).getAvailableBytes();
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "getAvailableBytes " + path, e);
            return 0;
        }
    }

    /** DCIM/Camera on the external storage, made if missing. */
    public static String getSaveDirectory() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.w(TAG, "cannot make " + dir);
        }
        return dir.getPath();
    }

    /** Writes the JPEG and records the rotation in its EXIF orientation. */
    public static void saveJpeg(byte[] data, int orientation, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data);
        } catch (IOException e) {
            Log.e(TAG, "saveJpeg " + path, e);
            return;
        }
        int exif;
        switch ((orientation + 360) % 360) {
            case 90:
                exif = ExifInterface.ORIENTATION_ROTATE_90;
                break;
            case 180:
                exif = ExifInterface.ORIENTATION_ROTATE_180;
                break;
            case 270:
                exif = ExifInterface.ORIENTATION_ROTATE_270;
                break;
            default:
                exif = ExifInterface.ORIENTATION_NORMAL;
                break;
        }
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exif));
            exifInterface.saveAttributes();
        } catch (IOException e) {
            Log.w(TAG, "no EXIF orientation for " + path, e);
        }
    }

    /**
     * Adds the saved picture to the media store: the store takes no file path (DATA) from this
     * target SDK on, so the new row is given the picture's bytes. The row's Uri, null if the store
     * refused it.
     */
    public static Uri insertImage(ContentResolver resolver, String title, int length, String path) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, title + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.SIZE, length);
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri != null) {
            try (InputStream in = new FileInputStream(path); OutputStream out = resolver.openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, read);
                }
            } catch (IOException e) {
                Log.e(TAG, "insertImage " + path, e);
                resolver.delete(uri, null, null);
                return null;
            }
        }
        return uri;
    }

    /** The id of the newest picture in the media store, 0 without one. */
    public long getLatestImageId(Context context) {
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, null, null, MediaStore.Images.Media._ID + " DESC")) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        }
        return 0;
    }
}
