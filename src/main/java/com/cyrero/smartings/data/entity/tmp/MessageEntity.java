package com.cyrero.smartings.data.entity.tmp;

import com.google.gson.annotations.SerializedName;

/**
 * The message of a cms item: content (text, or the fid of an image or voice file), type (see
 * FileType) and, for voice, the duration.
 */
public class MessageEntity {

    @SerializedName("content")
    private String content;
    @SerializedName("type")
    private String type;
    @SerializedName("duration")
    private int duration;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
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
}
