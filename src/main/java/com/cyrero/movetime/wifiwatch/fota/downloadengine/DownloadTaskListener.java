/*
 * Receives each download task that a store reports as changed.
 */
package com.cyrero.movetime.wifiwatch.fota.downloadengine;

public interface DownloadTaskListener {
    void onTaskChanged(DownloadTask downloadTask);
}
