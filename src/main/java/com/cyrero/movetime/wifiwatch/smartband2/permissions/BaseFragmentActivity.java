/*
 * FragmentActivity counterpart of BaseActivity: it wraps the context with the app locale and, on
 * each resume, requests the permissions listed for its exact class. Here, a denial closes the
 * activity. Its permissionMap is a static field separate from BaseActivity's and holds only
 * MoveActivity's entry, so other subclasses request nothing.
 */
package com.cyrero.movetime.wifiwatch.smartband2.permissions;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.PermissionChecker;
import android.util.Log;

import com.cyrero.movetime.wifiwatch.smartband2.util.LocaleUtil;
import com.cyrero.movetime.wifiwatch.ui.activitys.MoveActivity;

import java.util.HashMap;

public class BaseFragmentActivity extends FragmentActivity implements ActivityCompat.OnRequestPermissionsResultCallback{
    protected static HashMap<String, String[]> permissionMap = new HashMap<>();
    static {
        // Unlike BaseActivity's entry for the same class, this list also includes RECEIVE_SMS.
        permissionMap.put(MoveActivity.class.getName(),new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.CAMERA,Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.READ_PHONE_STATE,Manifest.permission.RECEIVE_SMS,Manifest.permission.READ_CONTACTS,Manifest.permission.WRITE_EXTERNAL_STORAGE});
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("BaseActivity", "yxy "+this.getClass().getName());
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleUtil.wrapContextLocale(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();
        String[] permissions = permissionMap.get(this.getClass().getName());
        // Request code 3 ties this call to the result handler below.
        if(permissionMap.get(this.getClass().getName())!=null)
            PermissionUtil.requestMissingPermissions(this, permissions, 3);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (3 == requestCode) {
            for (String permission : permissions) {
                // If any requested permission is still not granted after the user answers,
                // finish() closes the activity rather than letting it continue without that
                // permission.
                if (PermissionChecker.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    Log.i("BaseActivity", "No permission, " + permission);
                    finish();
                }
            }
        }
    }

}
