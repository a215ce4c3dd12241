package com.cyrero.smartings.data.entity;

import com.google.gson.annotations.SerializedName;

import java.io.File;

/**
 * A file on the cloud file store (fs): its id, type (see FileType) and, for voice, the duration.
 * The local file is transient, so it is never part of the JSON.
 */
public class FileEntity extends BaseEntity {

    @SerializedName("fid")
    private String fid;
    @SerializedName("type")
    private String type;
    @SerializedName("duration")
    private int duration;
    private transient File file;

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    @Override
    public String getEntityId() {
        return fid;
    }

    @Override
    public String getEntityDefaultFileName() {
        return FileEntity.class.getSimpleName();
    }

    @Override
    public String GetListTURL() {
        return "fs/{$1}";
    }

    @Override
    public String GetTURL() {
        return "fs/{$1}";
    }
}
