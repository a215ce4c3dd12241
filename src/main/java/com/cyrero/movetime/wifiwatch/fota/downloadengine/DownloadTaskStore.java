/*
 * Persistence contract for download tasks, keyed by a string id, covering create, lookup, update
 * and delete.
 */
package com.cyrero.movetime.wifiwatch.fota.downloadengine;

public interface DownloadTaskStore {
    void delete(DownloadTask downloadTask);

    DownloadTask findById(String id);

    void insert(DownloadTask downloadTask);

    void update(DownloadTask downloadTask);
}
