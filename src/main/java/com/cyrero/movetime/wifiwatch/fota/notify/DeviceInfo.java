package com.cyrero.movetime.wifiwatch.fota.notify;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.android.fota.FotaManager;
import com.cyrero.movetime.wifiwatch.fota.FotaApp;
import com.cyrero.movetime.wifiwatch.fota.downloadengine.DownloadEngine;
import com.cyrero.movetime.wifiwatch.fota.downloadengine.DownloadTask;
import com.cyrero.movetime.wifiwatch.fota.model.FotaConstants;
import com.cyrero.movetime.wifiwatch.smartband2.util.NetworkUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * The device side of the firmware update: the update server, where the package files go, and how
 * a downloaded file is checked against the checksum the server gave (SHA-1, hex).
 */
public class DeviceInfo {
    private static final String TAG = "DeviceInfo";
    /** At most this many byte-range parts are fetched at once. */
    private static final int MAX_TASKS = 4;

    /**
     * The update server's host: the "server_host" setting (preferences "fota_server", apart from
     * the FOTA state that a reset clears), by default the code's host.
     */
    public static String getServerHost(Context context) {
        return context.getSharedPreferences("fota_server", Context.MODE_PRIVATE)
                .getString("server_host", "update-server.example");
    }

    public static int getMaxTasks() {
        return MAX_TASKS;
    }

    /** The package file of that name in the download folder that the watch update reads. */
    public static File getUpdateFile(String fileName) {
        File dir = savePath != null ? new File(savePath)
                : new File(Environment.getExternalStorageDirectory(), FotaConstants.OTA_DIR);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        return new File(dir, fileName);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean verifyCheckSum(String checkSum, File file) {
        String actual = getFileChecksum(file);
        Logger.debug(TAG, "verifyCheckSum " + checkSum + " " + actual);
        return checkSum != null && checkSum.equalsIgnoreCase(actual);
    }

    /** The file's SHA-1 in lower-case hex, or "" when it cannot be read. */
    public static String getFileChecksum(File file) {
        if (file == null || !file.isFile()) {
            return "";
        }
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            Logger.error(TAG, "getFileChecksum", e);
            return "";
        }
    }

    public static void onDownloadVerified() {
        Logger.info(TAG, "update package verified");
    }

    /** The folder the package is saved in, once DownloadService has chosen it. */
    private static String savePath;
    /** The system information the last check reply carried. */
    private static String systemInfo;
    /** A download needs at least this battery level (percent) unless the phone is charging. */
    private static final int MIN_BATTERY_LEVEL = 30;

    private static FotaPreferences prefs(Context context) {
        return FotaPreferences.getInstance(context);
    }

    // The device being updated is the watch: its address, reference and firmware version.

    /** The watch's address without colons, upper case. */
    public static String getDeviceId(Context context) {
        return FotaManager.getInstance(context).getDeviceMac();
    }

    public static String getCuref() {
        return FotaManager.getInstance().getWatchCuref();
    }

    public static String getFirmwareVersion() {
        return FotaManager.getInstance().getWatchVersion();
    }

    /** "package/versionName (Android release; model)". */
    public static String getUserAgent(Context context) {
        String version = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (Exception e) {
            Logger.error(TAG, "getUserAgent", e);
        }
        return context.getPackageName() + "/" + version + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    // Request signing: the verify key is the SHA-1 (hex) of the form-encoded parameters, whose
    // last value carries the suffix of the "sign_suffix" setting.

    /** 32 random hex digits: request salts and task ids. */
    public static String generateRandomString() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        return toHex(bytes);
    }

    public static String getClientTypeSuffix() {
        return prefs(FotaApp.getApplication()).getString("sign_suffix", "");
    }

    public static String encodeVerifyKey(String params) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            return toHex(digest.digest(params.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            Logger.error(TAG, "encodeVerifyKey", e);
            return "";
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    // Policy.

    /** An su binary on one of the usual paths. */
    public static boolean isRooted() {
        String[] dirs = {"/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/", "/data/local/xbin/", "/data/local/bin/"};
        for (String dir : dirs) {
            if (new File(dir + "su").exists()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isRootedDeviceAllowed(Context context) {
        return prefs(context).getBoolean("rooted_device_allowed", false);
    }

    public static boolean isWifiConnected(Context context) {
        return NetworkUtil.isWifiConnected(context);
    }

    public static boolean isWifiOnly(Context context) {
        return prefs(context).getBoolean("wifi_only", false);
    }

    public static boolean isRoaming(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && tm.isNetworkRoaming();
    }

    public static boolean isCharging(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    /** Percent; 0 when unknown. */
    public static int getBatteryLevel() {
        BatteryManager bm = (BatteryManager) FotaApp.getApplication().getSystemService(Context.BATTERY_SERVICE);
        return bm == null ? 0 : Math.max(0, bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY));
    }

    public static int getMinBatteryLevel() {
        return MIN_BATTERY_LEVEL;
    }

    public static boolean isDownloadForced(Context context) {
        return prefs(context).getBoolean("download_forced", false);
    }

    public static boolean isAutoDownload(Context context) {
        return prefs(context).getBoolean("auto_download", false);
    }

    public static void setAutoDownload(Context context, boolean autoDownload) {
        prefs(context).putBoolean("auto_download", autoDownload);
    }

    /** Hours of the day of the automatic check window; equal bounds mean any time. */
    public static int getOffPeakFrom(Context context) {
        return prefs(context).getInt("offpeak_from", 0);
    }

    public static int getOffPeakTo(Context context) {
        return prefs(context).getInt("offpeak_to", 0);
    }

    /** Bytes a download may take over mobile data; 0 means no limit. */
    public static int getMobileDownloadLimit() {
        return prefs(FotaApp.getApplication()).getInt("mobile_download_limit", 0);
    }

    /** Bytes of the stored download task, 0 without one. */
    public static long getDownloadSize() {
        Context context = FotaApp.getApplication();
        DownloadEngine engine = DownloadEngine.getInstance();
        engine.init(context);
        DownloadTask task = engine.getTask(prefs(context).getString("download_id", ""));
        return task == null ? 0 : task.getTotalBytes();
    }

    /** 1 for an optional package. */
    public static int getPackageType(Context context) {
        return prefs(context).getInt("package_type", 0);
    }

    // What the check reply sets.

    public static void setSystemInfo(String info) {
        systemInfo = info;
    }

    public static void setPriority(Context context, int priority) {
        prefs(context).putInt("priority", priority);
    }

    public static void setBspInfo(Context context, String bspInfo) {
        prefs(context).putString("bsp_info", bspInfo);
    }

    public static void setCameraVersion(Context context, String version) {
        prefs(context).putString("camera_version", version);
    }

    public static void setApkFileList(Context context, String files) {
        prefs(context).putString("apk_file_list", files);
    }

    public static void setObsoleteApkFileList(Context context, String files) {
        prefs(context).putString("obsolete_apk_file_list", files);
    }

    public static void setObsoleteApps(Context context, String apps) {
        prefs(context).putString("obsolete_apps", apps);
    }

    public static void setProtectedApps(Context context, String apps) {
        prefs(context).putString("protected_apps", apps);
    }

    // Files and state.

    /**
     * The folder for the task's package, or "storage_not_available" (no external storage),
     * "no_available_storage" (folder cannot be made), "storage_space_not_enough".
     */
    public static String getSavePath(Context context, DownloadTask task) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return "storage_not_available";
        }
        File dir = new File(Environment.getExternalStorageDirectory(), FotaConstants.OTA_DIR);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return "no_available_storage";
        }
        if (dir.getUsableSpace() < task.getTotalBytes()) {
            return "storage_space_not_enough";
        }
        return dir.getPath();
    }

    public static void setSavePath(String path) {
        savePath = path;
    }

    public static void setCheckPending(Context context, boolean pending) {
        prefs(context).putBoolean("check_pending", pending);
    }

    public static void clearDownloadState() {
        savePath = null;
    }

    /** Deletes the package files of the download folder. */
    public static void deleteUpdatePackage() {
        File dir = new File(Environment.getExternalStorageDirectory(), FotaConstants.OTA_DIR);
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile() && !file.delete()) {
                Logger.warning(TAG, "cannot delete " + file);
            }
        }
    }

    /** After a reset the next version query asks the server again. */
    public static void refreshStatus(Context context) {
        FotaManager.getInstance(context).resetVersionTime();
    }
}
