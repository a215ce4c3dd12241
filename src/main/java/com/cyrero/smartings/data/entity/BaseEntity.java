package com.cyrero.smartings.data.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Base of the entities the cloud sends and takes. Every reply carries error_id (0 = ok), error_msg
 * and error_field, so each entity holds them. getEntityDefaultFileName() + "_" + getEntityId()
 * names the entity's local cache file; GetTURL() and GetListTURL() are the item and list paths,
 * with "{$1}", "{$2}" placeholders filled by ApiHelper.formatUrl.
 */
public abstract class BaseEntity {

    @SerializedName("error_id")
    private int error_id;
    @SerializedName("error_msg")
    private String error_msg;
    @SerializedName("error_field")
    private String error_field;

    public int getError_id() {
        return error_id;
    }

    public void setError_id(int error_id) {
        this.error_id = error_id;
    }

    public String getError_msg() {
        return error_msg;
    }

    public void setError_msg(String error_msg) {
        this.error_msg = error_msg;
    }

    public String getError_field() {
        return error_field;
    }

    public void setError_field(String error_field) {
        this.error_field = error_field;
    }

    public abstract String getEntityId();

    public abstract String getEntityDefaultFileName();

    public abstract String GetTURL();

    public abstract String GetListTURL();
}
