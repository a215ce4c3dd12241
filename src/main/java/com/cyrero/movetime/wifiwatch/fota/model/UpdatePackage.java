/*
 * Holds the update package from the server's check reply: version fields and one FileEntry per
 * package file. It is serialized with Gson for storage and logging.
 */
package com.cyrero.movetime.wifiwatch.fota.model;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 检查结果：服务器返回的升级包信息（版本及文件列表）
 */
public class UpdatePackage implements Serializable {

    public String version;
    public String fromVersion;
    public String toVersion;
    public String firmwareId;
    /**
     * Filled by CheckResponseParser with files.size(), not read from the reply.
     */
    public int fileCount;
    public List<FileEntry> files = new ArrayList<>();

    public static class FileEntry implements Serializable {
        public String fileName;
        public String fileId;
        public long fileSize;
        public String checkSum;
    }

    /**
     * toString delegates here, so logging an instance prints the whole file list.
     */
    public String toJson() {
        return new Gson().toJson(this);
    }

    @Override
    public String toString() {
        return toJson();
    }
}
