/*
 * Holds the download server list and the per-file URL and id entries for an update. It is
 * Serializable so it can be passed as a whole, and it can be turned into JSON with Gson.
 */
package com.cyrero.movetime.wifiwatch.fota.model;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 对应于从服务器获取升级所下载文件的url列表
 */

public class DownloadInfo implements Serializable {

    /**
     * Both lists start empty rather than null, so toString and toJson work before anything has
     * been added.
     */
    public List<String> servers = new ArrayList<>();
    public List<FileInfo> files = new ArrayList<>();

    public static class FileInfo implements Serializable {
        public String url;
        public String fileId;

        @Override
        public String toString() {
            return "FileInfo [mUrl=" + url + ", mFileId="
                    + fileId + "]";
        }
    }

    @Override
    public String toString() {
        return "DownloadInfo [mServers=" + servers
                + ", mFiles=" + files + "]";
    }

    /**
     * A new Gson is built on each call; it writes the servers and files fields, including each
     * FileInfo entry.
     */
    public String toJson() {
        return new Gson().toJson(this);
    }

}
