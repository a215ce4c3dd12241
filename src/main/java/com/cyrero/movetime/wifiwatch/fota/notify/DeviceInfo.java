package com.cyrero.movetime.wifiwatch.fota.notify;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.cyrero.movetime.wifiwatch.fota.model.FotaConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The device side of the firmware update: the update server, where the package files go, and how
 * a downloaded file is checked against the checksum the server gave (SHA-1, hex).
 */
public class DeviceInfo {
    private static final String TAG = "DeviceInfo";
    /** At most this many byte-range parts are fetched at once. */
    private static final int MAX_TASKS = 4;

    /** The update server's host: the "server_host" setting, by default the code's host. */
    public static String getServerHost(Context context) {
        return FotaPreferences.getInstance(context).getString("server_host", "update-server.example");
    }

    public static int getMaxTasks() {
        return MAX_TASKS;
    }

    /** The package file of that name in the download folder that the watch update reads. */
    public static File getUpdateFile(String fileName) {
        File dir = new File(Environment.getExternalStorageDirectory(), FotaConstants.OTA_DIR);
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
}
