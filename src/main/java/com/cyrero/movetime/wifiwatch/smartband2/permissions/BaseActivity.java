/*
 * Base activity that wraps each activity's context with the app locale and, on every resume, asks
 * for the runtime permissions listed for its concrete class in a shared static map. onResume looks
 * the running class name up in that map and passes any entry to
 * PermissionUtil.requestMissingPermissions under request code 3. The platform then calls
 * onRequestPermissionsResult, which filters on that same code and logs each permission still
 * denied. Classes without an entry request nothing.
 */
package com.cyrero.movetime.wifiwatch.smartband2.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.util.Log;

import com.cyrero.movetime.wifiwatch.smartband2.camera.app.RemoteCamera;
import com.cyrero.movetime.wifiwatch.smartband2.notifications.chooseApplicationActivity;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.CommunicationActivity;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.WatchActivity;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.device.AddDeviceGuidActivity_connect;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.gowatch.GoWatchSettingsActivity;
import com.cyrero.movetime.wifiwatch.smartband2.util.LocaleUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.wallpaper4.PersonalAvatarChangeActivity;
import com.cyrero.movetime.wifiwatch.smartband2.wallpaper5.MoreWallpaperActivity;
import com.cyrero.movetime.wifiwatch.smartband2.wallpaper5.WatchFaceActivity;
import com.cyrero.movetime.wifiwatch.ui.activitys.MoveActivity;

import java.util.HashMap;

public class BaseActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Private flag that this class only reads, in the onResume and onPause log lines.
     */
    private static boolean isCurrentAppActive = false;

    /**
     * Permissions requested on resume, keyed by activity class name.
     */
    protected static HashMap<String, String[]> permissionMap = new HashMap<>();

    static {
        // Example: when MoveActivity resumes with CAMERA already granted, only the other five
        // permissions listed here are requested.
        permissionMap.put(MoveActivity.class.getName(), new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE});
        permissionMap.put(GoWatchSettingsActivity.class.getName(), new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE});
        // No GoWatchClockActivity class exists; its entry stays under its name and matches nothing.
        permissionMap.put("com.cyrero.movetime.wifiwatch.smartband2.ui.activities.gowatch.GoWatchClockActivity", new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE});
        permissionMap.put(com.cyrero.movetime.wifiwatch.smartband2.wallpaper5.WatchFaceActivity.class.getName(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
        permissionMap.put(MoreWallpaperActivity.class.getName(), new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE});
        permissionMap.put(CommunicationActivity.class.getName(), new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE});
        permissionMap.put(PersonalAvatarChangeActivity.class.getName(), new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE});
        // An empty array is still a present entry, so onResume calls requestMissingPermissions.
        // Its loop finds nothing missing, and no request is sent.
        permissionMap.put(chooseApplicationActivity.class.getName(), new String[]{});
        permissionMap.put(AddDeviceGuidActivity_connect.class.getName(), new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALENDAR, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE});
        permissionMap.put(WatchActivity.class.getName(), new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE});
        permissionMap.put(RemoteCamera.class.getName(), new String[]{Manifest.permission.CAMERA});
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("BaseActivity", "yxy " + this.getClass().getName());
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every subclass gets a base context wrapped by LocaleUtil before onCreate runs, so its
        // resources resolve against the locale that wrapper applies.
        super.attachBaseContext(LocaleUtil.wrapContextLocale(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.log("BaseActivity", "onResume SensorDataTask2 isCurrentAppActive:" + isCurrentAppActive);
        // This runs on each resume, not only on creation, so permissions revoked while the
        // activity was in the background are requested again.
        String[] permissions = permissionMap.get(this.getClass().getName());
        if (permissionMap.get(this.getClass().getName()) != null) {
            // Request code 3 must match the check in onRequestPermissionsResult.
            PermissionUtil.requestMissingPermissions(this, permissions, 3);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.log("BaseActivity", "onPause SensorDataTask2 isCurrentAppActive:" + isCurrentAppActive);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for any other request code are ignored.
        if (3 == requestCode) {
            for (String permission : permissions) {
                // Re-checks the live state of each requested permission instead of reading
                // grantResults, and only logs those still denied; the activity stays open.
                if (PermissionChecker.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    Log.i("BaseActivity", "No permission, " + permission);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    }
                }
            }
        }
    }

}
