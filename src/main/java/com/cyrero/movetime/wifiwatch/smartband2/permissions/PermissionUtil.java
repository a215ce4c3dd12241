/*
 * Runtime permission helpers: one requests only the missing permissions, and the rest test real
 * access by trying the guarded operation instead of reading the grant state. hasAllPermissions
 * runs those probes in a fixed order: phone contacts, call log, SMS inbox, calendar events, a
 * calendar insert, the camera, then GPS location. It returns false at the first probe that fails,
 * so later probes are skipped. buildPermissionDialog prepares a dialog that either sends the user
 * to the app's settings page or gives up, and both choices finish every activity tracked by
 * ActivityTracker.
 */
package com.cyrero.movetime.wifiwatch.smartband2.permissions;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.ActivityTracker;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {

    /**
     * Requests, in the given activity, those of the permissions that are not yet granted.
     */
    public static void requestMissingPermissions(Activity activity, String[] permissions, int requestCode) {
        //check current manifest permission
        List<String> missingPermissions = new ArrayList<>();
        // Example: with {CAMERA, READ_CONTACTS} and CAMERA already granted, only {READ_CONTACTS}
        // is requested. If nothing is missing, requestPermissions is never called, so no result
        // callback follows.
        for (String permission : permissions) {
            if (PermissionChecker.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                //add permission that not granted
                missingPermissions.add(permission);
            }
        }
        //request permission
        if (missingPermissions.size() > 0)
            ActivityCompat.requestPermissions(activity, missingPermissions.toArray(new String[missingPermissions.size()]), requestCode);
    }

    /**
     * Returns true only when every probe succeeds. Several probes perform real actions, such as
     * opening the camera and inserting a calendar alert, so a call has effects beyond checking.
     */
    public static Boolean hasAllPermissions(Context context) {
        if (!canQueryUri(context, ContactsContract.CommonDataKinds.Phone.CONTENT_URI))
            return false;
        if (!canQueryUri(context, CallLog.Calls.CONTENT_URI))
            return false;
        if (!canQueryUri(context, Uri.parse("content://sms/inbox")))
            return false;
        if (!canQueryUri(context, CalendarContract.Events.CONTENT_URI))
            return false;
        if (!canWriteCalendar(context))
            return false;
        Boolean camera = isCameraUsable();
        if (!camera)
            return false;
        boolean location = isLocationUsable(context);
        if (!location)
            return false;
        return true;
    }

    /**
     * A query counts as allowed when the resolver returns a non-null cursor. A null cursor or any
     * exception, such as a SecurityException from a denied permission, yields false. The finally
     * block closes the cursor on every path.
     */
    private static Boolean canQueryUri(Context context, Uri uri) {
        Cursor cursor = null;
        boolean haveReadSms = false;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                Log.i("PermissionUtil", "permission success");
                haveReadSms = true;
            } else {
                Log.i("PermissionUtil", "permission fail ");
                haveReadSms = false;
            }
        } catch (Exception e) {
            Log.i("PermissionUtil", "permission fail");
            haveReadSms = false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return haveReadSms;
    }

    /**
     * Opens the default camera and writes its own parameters back; if both steps succeed, the
     * camera is usable. Camera.open() returns null on devices without a back-facing camera, so
     * getParameters then throws and the result is false.
     */
    private static boolean isCameraUsable() {
        Camera mCamera = null;
        boolean isOpen = false;
        try {
            mCamera = Camera.open();
            Camera.Parameters mParameters;
            mParameters = mCamera.getParameters();
            mCamera.setParameters(mParameters);
            isOpen = true;
        } catch (Exception e) {
            isOpen = false;
            e.printStackTrace();
        }
        // Releases the camera on every path that opened it, since it stays locked to this process
        // until released.
        if (mCamera != null) {
            try {
                mCamera.release();
                mCamera = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.i("PermissionUtil", "cameraIsCanUse: " + isOpen);
        return isOpen;
    }

    /**
     * Location counts as usable when asking for the last GPS fix does not throw, so a null fix
     * still counts. A null LocationManager makes the call throw, which yields false.
     */
    private static boolean isLocationUsable(Context context) {
        Boolean canUseGps = false;
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            canUseGps = true;
        } catch (Exception e) {
            canUseGps = false;
            e.printStackTrace();
        }
        Log.i("PermissionUtil", "locationIsCanUse: " + canUseGps);
        return canUseGps;
    }

    /**
     * Tries to insert a dismissed alert row for event id 10000. Success means only that the insert
     * returned without throwing, whatever Uri came back. The inserted row is left in place.
     */
    private static boolean canWriteCalendar(Context context) {
        boolean uncanWriteCalendar = false;
        try {
            ContentValues values = new ContentValues();
            values.put(CalendarContract.CalendarAlerts.STATE, CalendarContract.CalendarAlerts.STATE_DISMISSED);
            values.put(CalendarContract.CalendarAlerts.EVENT_ID, 10000);
            context.getContentResolver().insert(CalendarContract.CalendarAlerts.CONTENT_URI, values);
            uncanWriteCalendar = true;
        } catch (Exception e) {
            uncanWriteCalendar = false;
            Log.i("PermissionUtil", "permisssionClick: failed");
            e.printStackTrace();
        }
        return uncanWriteCalendar;
    }


    public static AlertDialog.Builder buildPermissionDialog(final Context context) {
        // Returns the builder rather than a shown dialog, so callers must create or show it.
        // setCancelable(false) means the user can leave it only through one of the two buttons.
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, android.support.v7.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setMessage(R.string.permission_failed_content);
        builder.setTitle(R.string.permission_failed_title);
        builder.setPositiveButton(R.string.go_to_setting_page, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                // NEW_TASK allows starting the settings screen from a non-Activity context;
                // combined with CLEAR_TASK, any existing task for that screen is cleared first.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                dialog.dismiss();
                // After settings is launched, all tracked activities are finished, so no app
                // screen remains behind the settings page.
                ActivityTracker.getInstance().finishAllActivities();
            }
        }).setNegativeButton(R.string.permission_cancle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining also finishes every tracked activity, closing all of the app's
                // screens.
                dialog.dismiss();
                ActivityTracker.getInstance().finishAllActivities();
            }
        }).setCancelable(false);
        return builder;
    }
}
