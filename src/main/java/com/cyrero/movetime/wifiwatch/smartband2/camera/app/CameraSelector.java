/*
 * Reads and writes one int in a private SharedPreferences file; every instance opens the same
 * file, so all of them see one value.
 */
package com.cyrero.movetime.wifiwatch.smartband2.camera.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers which camera the remote camera last used (0 back, 1 front), across starts.
 */
public class CameraSelector {
    private static final String PREFS = "remote_camera";
    private static final String KEY_CAMERA_ID = "camera_id";

    private final SharedPreferences prefs;

    private CameraSelector(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static CameraSelector create(Context context) {
        // Keeps the application context, so a selector kept past an activity's life does not hold
        // that activity.
        return new CameraSelector(context.getApplicationContext());
    }

    public int getCameraId() {
        // Returns 0 until a value has been stored.
        return prefs.getInt(KEY_CAMERA_ID, 0);
    }

    public void setCameraId(int cameraId) {
        prefs.edit().putInt(KEY_CAMERA_ID, cameraId).apply();
    }
}
