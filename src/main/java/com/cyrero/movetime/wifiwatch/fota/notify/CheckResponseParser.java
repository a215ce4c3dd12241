/*
 * Turns the update server's check and download replies into UpdatePackage and DownloadInfo
 * objects. Each reply is read fully from its stream as UTF-8 and parsed with org.json.
 * parseCheckResponse also hands the reply's typed items to a FileListCallback as raw JSON text.
 * The small parse methods later read one field back out of one such text. Required keys throw
 * JSONException and abort the whole parse. The remind-period and protected-apps readers instead
 * fall back to 0 or "".
 */
package com.cyrero.movetime.wifiwatch.fota.notify;

import com.cyrero.movetime.wifiwatch.fota.callback.FileListCallback;
import com.cyrero.movetime.wifiwatch.fota.model.DownloadInfo;
import com.cyrero.movetime.wifiwatch.fota.model.UpdatePackage;
import com.cyrero.movetime.wifiwatch.fota.model.UpdateItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the update server's JSON replies.
 * <p>
 * check.php: {"version", "from_version", "to_version", "firmware_id",
 * "files": [{"file_name", "file_id", "size", "checksum"}], "items": [{"type": n, "value": {...}}]}.
 * Each item goes to the FileListCallback as an UpdateItem whose name is the value's JSON text; the
 * parse methods below read one field of such a value: 11 clear_status, 12 system_info, 7 priority /
 * auto_download / auto_install, 14 log, 9 bsp_version, 10 bsp_build_time / camera_version,
 * 8 remind_period, 13 updated_apk_files, 6 obsolete_apk_files / obsolete_apps, 2 protected_apps.
 * <p>
 * download_request.php: {"servers": ["host", ...], "files": [{"url": "/path", "file_id"}]}.
 */
public class CheckResponseParser {
    private static final String TAG = "CheckResponseParser";

    /**
     * Reads until end of stream and does not close it. Decoding happens once at the end, so a
     * multi-byte UTF-8 character split across two 4096-byte reads still decodes correctly.
     */
    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toString("UTF-8");
    }

    public static UpdatePackage parseCheckResponse(InputStream in, FileListCallback callback)
            throws IOException, JSONException {
        JSONObject json = new JSONObject(readAll(in));
        UpdatePackage info = new UpdatePackage();
        info.version = json.optString("version", null);
        info.fromVersion = json.optString("from_version", null);
        info.toVersion = json.optString("to_version", null);
        info.firmwareId = json.optString("firmware_id", null);
        // The files array is optional, and without it the list stays empty. Inside it, file_name,
        // file_id and size are required, so one incomplete entry fails the whole reply.
        JSONArray files = json.optJSONArray("files");
        if (files != null) {
            for (int i = 0; i < files.length(); i++) {
                JSONObject file = files.getJSONObject(i);
                UpdatePackage.FileEntry entry = new UpdatePackage.FileEntry();
                entry.fileName = file.getString("file_name");
                entry.fileId = file.getString("file_id");
                entry.fileSize = file.getLong("size");
                entry.checkSum = file.optString("checksum", null);
                info.files.add(entry);
            }
        }
        info.fileCount = info.files.size();

        JSONArray items = json.optJSONArray("items");
        // Items are read only when a callback is given. Without one, they are skipped entirely,
        // and a malformed item cannot fail the parse.
        if (callback != null && items != null) {
            List<UpdateItem> list = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                UpdateItem updateItem = new UpdateItem();
                updateItem.type = item.getInt("type");
                // The value must be a JSON object. It is stored as compact JSON text, and size
                // counts its characters. For example, a value of {"remind_period":7} becomes the
                // name {"remind_period":7}, with size 19.
                updateItem.name = item.getJSONObject("value").toString();
                updateItem.size = updateItem.name.length();
                list.add(updateItem);
            }
            // Called once with the whole list before the package is returned. An empty items array
            // still yields a call with an empty list.
            callback.onFileListReady(list);
        }
        Logger.debug(TAG, "parseCheckResponse " + info);
        return info;
    }

    public static DownloadInfo parseDownloadResponse(InputStream in) throws IOException, JSONException {
        JSONObject json = new JSONObject(readAll(in));
        DownloadInfo info = new DownloadInfo();
        // Unlike the check reply, both servers and files are required here, and each file needs
        // url and file_id.
        JSONArray servers = json.getJSONArray("servers");
        for (int i = 0; i < servers.length(); i++) {
            info.servers.add(servers.getString(i));
        }
        JSONArray files = json.getJSONArray("files");
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            DownloadInfo.FileInfo fileInfo = new DownloadInfo.FileInfo();
            fileInfo.url = file.getString("url");
            fileInfo.fileId = file.getString("file_id");
            info.files.add(fileInfo);
        }
        return info;
    }

    public static boolean parseClearStatus(String value) throws JSONException {
        // The value is an item's JSON text. A missing key or a non-boolean value throws
        // JSONException.
        return new JSONObject(value).getBoolean("clear_status");
    }

    public static String parseSystemInfo(String value) throws JSONException {
        // get keeps any JSON type: a nested object or array comes back as its JSON text, and a
        // plain string comes back as itself.
        return new JSONObject(value).get("system_info").toString();
    }

    public static int parsePriority(String value) throws JSONException {
        return new JSONObject(value).getInt("priority");
    }

    public static boolean parseAutoDownload(String value) throws JSONException {
        return new JSONObject(value).getBoolean("auto_download");
    }

    public static boolean parseAutoInstall(String value) throws JSONException {
        return new JSONObject(value).getBoolean("auto_install");
    }

    public static String parseLog(String value) throws JSONException {
        return new JSONObject(value).getString("log");
    }

    public static String parseBspVersion(String value) throws JSONException {
        return new JSONObject(value).getString("bsp_version");
    }

    public static String parseBspBuildTime(String value) throws JSONException {
        return new JSONObject(value).getString("bsp_build_time");
    }

    public static String parseCameraVersion(String value) throws JSONException {
        return new JSONObject(value).getString("camera_version");
    }

    /** Days; 0 when the value has none. */
    public static int parseRemindPeriod(String value) {
        try {
            // optInt gives 0 for a missing or non-numeric key. The catch covers value text that is
            // not a JSON object.
            return new JSONObject(value).optInt("remind_period", 0);
        } catch (JSONException e) {
            Logger.debug(TAG, e.toString());
            return 0;
        }
    }

    public static String parseUpdatedApkFiles(String value) throws JSONException {
        // Like parseSystemInfo: the field may be an array or object and is returned as JSON text.
        return new JSONObject(value).get("updated_apk_files").toString();
    }

    public static String parseObsoleteApkFiles(String value) throws JSONException {
        return new JSONObject(value).get("obsolete_apk_files").toString();
    }

    public static String parseObsoleteApps(String value) throws JSONException {
        return new JSONObject(value).get("obsolete_apps").toString();
    }

    /** "" when the value has none. */
    public static String parseProtectedApps(String value) {
        try {
            // opt returns null for a missing key, which maps to "".
            Object apps = new JSONObject(value).opt("protected_apps");
            return apps == null ? "" : apps.toString();
        } catch (JSONException e) {
            Logger.debug(TAG, e.toString());
            return "";
        }
    }
}
