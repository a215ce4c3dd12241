/*
 * Tracks an app update package downloaded through the system DownloadManager and hands it to the
 * package installer. A lazily created singleton keeps the application context and the
 * "apk_update_info" preferences. The static onDownloadComplete works from the broadcast's own
 * context, so it needs no earlier getInstance call. The preferences are the shared state: the
 * pending download id, the server version, the current version copied from it, and the saved file
 * name. cancelDownload aborts whatever HttpPost is held in pendingRequest.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ota;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;

import org.apache.http.client.methods.HttpPost;

public class ApkOtaManager {
    private static ApkOtaManager instance = null;
    public static final String placeholder = null;
    private String cachedApkUrl = null;
    private boolean updating = false;

    private Context appContext;
    private HttpPost pendingRequest;

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    private ApkOtaManager(Context context) {
        // The application context is kept instead of the caller's, so the singleton does not hold
        // on to an Activity.
        this.appContext = context.getApplicationContext();
        prefs = context.getSharedPreferences("apk_update_info", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
    }

    /**
     * Synchronized so two first calls cannot build two instances; the context is only used on the
     * first call.
     */
    public synchronized static ApkOtaManager getInstance(Context context) {
        Logger.info("apkOtaManager", "getInstance");
        if (instance == null) {
            instance = new ApkOtaManager(context);
        }
        return instance;
    }

    public void cancelDownload() {
        // Does nothing when no request has been set.
        if (pendingRequest != null) {
            pendingRequest.abort();
        }
    }

    /**
     * DownloadManager download complete
     */
    public static void onDownloadComplete(Context context, Intent intent) {
        if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
            Logger.info("apkOtaManager", "onReceive action download complete");
            long myDownloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            SharedPreferences prefs = context.getSharedPreferences(
                    "apk_update_info", Context.MODE_PRIVATE);
            long cash_apk_download_id = prefs.getLong("key_cash_apk_download_id", -1);
            // Only the download whose id was stored under this key is handled; completions of
            // other DownloadManager jobs are ignored.
            if (myDownloadID == cash_apk_download_id) {
                Logger.info("apkOtaManager", "onReceive apk download complete");
                // The stored id is reset before anything else, so a repeated broadcast for the
                // same id no longer matches.
                prefs.edit().putLong("key_cash_apk_download_id", -1).commit();
                DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                if (dm != null) {
                    // The server version is recorded as the current package version as soon as the
                    // download completes, before its row is read.
                    prefs.edit().putInt("key_cash_apk_version",
                            prefs.getInt("key_cash_apk_server_version", 0)).commit();
                    DownloadManager.Query myDownloadQuery = new DownloadManager.Query();
                    // set the query filter to our previously Enqueued download
                    myDownloadQuery.setFilterById(myDownloadID);

                    // Query the download manager about downloads that have
                    // been requested.
                    Cursor cursor = dm.query(myDownloadQuery);
                    try {
                    // An empty query result skips both the file name and the install step.
                    if (cursor != null && cursor.moveToFirst()) {
                        int filenameIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
                        int localUriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                        String fileName = cursor.getString(filenameIndex);
                        String fileUri = cursor.getString(localUriIndex);
                        Logger.info("apkOtaManager", "onReceive :: fileName = " + fileName + ", fileUri = "
                                + fileUri);
                        if (fileName != null) {
                            // Keeps only the last path segment, for example "/a/b/app.apk" becomes
                            // "app.apk".
                            if (fileName.contains("/")) {
                                fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
                            }
                            Logger.info("apkOtaManager", "apkname = " + fileName);
                            prefs.edit().putString("key_cash_apk_filename", fileName).commit();
                        }
                        if (fileUri != null) {
                            Intent installApkIntent = new Intent();
                            // NEW_TASK lets an activity be started from a non-Activity context
                            // such as a receiver's.
                            installApkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            installApkIntent.setAction(Intent.ACTION_VIEW);
                            // The APK MIME type makes the system route this view intent to the
                            // package installer.
                            installApkIntent.setDataAndType(Uri.parse(fileUri),
                                    "application/vnd.android.package-archive");
                            context.startActivity(installApkIntent);
                        }
                    }
                    } finally {
                    cursor.close();
                    }
                }
            }
        }
    }

}
