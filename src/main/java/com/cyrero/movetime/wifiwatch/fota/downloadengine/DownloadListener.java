package com.cyrero.movetime.wifiwatch.fota.downloadengine;

/**
 * What DownloadEngine tells the one who started or resumed a task.
 */
public interface DownloadListener {
    void onDownloadUpdated(DownloadTask task);

    void onDownloadSucceeded(DownloadTask task);

    void onDownloadStarted(DownloadTask task);

    void onDownloadResumed(DownloadTask task);

    void onDownloadPaused(DownloadTask task);

    void onDownloadFailed(DownloadTask task);

    void onDownloadRemoved(DownloadTask task);
}
