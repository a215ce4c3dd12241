/*
 * Holds one download task's stored fields so the engine and its listeners can pass a single object
 * around. Most setters store their value as given. setUpdateInfo keeps both the raw check-result
 * JSON and a Gson-parsed UpdatePackage, so getUpdateInfo and getUpdatePackage stay in step.
 * setDownloadInfo keeps only the parsed DownloadInfo. The public running flag is read and written
 * directly, with no accessor.
 */
package com.cyrero.movetime.wifiwatch.fota.downloadengine;

import com.cyrero.movetime.wifiwatch.fota.model.DownloadInfo;
import com.cyrero.movetime.wifiwatch.fota.model.UpdatePackage;
import com.google.gson.Gson;

/**
 * One firmware download as stored in the task table: the check result (update info), the mirror
 * list (download info), its state and progress.
 */
public class DownloadTask {
    private String id;
    private int pausedReason;
    private long currentBytes;
    private long totalBytes;
    private String state;
    private String urlBest;
    private String updateInfo;
    private UpdatePackage updatePackage;
    /**
     * Only the parsed form is kept: the JSON text passed to setDownloadInfo is not stored.
     */
    private DownloadInfo downloadInfo;
    private String smallDownloadTasksInfo;
    private int errorCode;
    /**
     * Public and outside the accessor scheme, so callers change it directly.
     */
    public boolean running;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getPausedReason() {
        return pausedReason;
    }

    public void setPausedReason(int pausedReason) {
        this.pausedReason = pausedReason;
    }

    public long getCurrentBytes() {
        return currentBytes;
    }

    public void setCurrentBytes(long currentBytes) {
        this.currentBytes = currentBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getUrlBest() {
        return urlBest;
    }

    public void setUrlBest(String urlBest) {
        this.urlBest = urlBest;
    }

    /** The check result as JSON, as stored. */
    public String getUpdateInfo() {
        return updateInfo;
    }

    public void setUpdateInfo(String updateInfo) {
        this.updateInfo = updateInfo;
        // The raw field is assigned first, so if Gson throws on malformed text, updateInfo already
        // holds the new string while updatePackage keeps its previous value. A null input clears
        // both fields.
        this.updatePackage = updateInfo == null ? null : new Gson().fromJson(updateInfo, UpdatePackage.class);
    }

    /** The check result read from its JSON. */
    public UpdatePackage getUpdatePackage() {
        return updatePackage;
    }

    public DownloadInfo getDownloadInfo() {
        return downloadInfo;
    }

    public void setDownloadInfo(String downloadInfo) {
        // A null input clears the field. If Gson throws on malformed text, the field keeps its
        // previous value.
        this.downloadInfo = downloadInfo == null ? null : new Gson().fromJson(downloadInfo, DownloadInfo.class);
    }

    public String getSmallDownloadTasksInfo() {
        return smallDownloadTasksInfo;
    }

    public void setSmallDownloadTasksInfo(String smallDownloadTasksInfo) {
        this.smallDownloadTasksInfo = smallDownloadTasksInfo;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
