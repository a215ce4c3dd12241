/*
 * Names a contact by uid and the watch it belongs to by device id. Only the device id keys it.
 */
package com.cyrero.smartings.data.entity;

import com.google.gson.annotations.SerializedName;

/**
 * A contact of one watch; the list path takes the device id.
 */
public class ContactEntity extends BaseEntity {

    @SerializedName("uid")
    private String uid;
    @SerializedName("device_id")
    private String device_id;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    @Override
    public String getEntityId() {
        // The key ignores uid, so every contact of one watch maps to the same cache file,
        // ContactEntity_ followed by the device id, and to the same path.
        return device_id;
    }

    @Override
    public String getEntityDefaultFileName() {
        return ContactEntity.class.getSimpleName();
    }

    @Override
    public String GetListTURL() {
        return "contact/{$1}";
    }

    @Override
    public String GetTURL() {
        return "contact/{$1}";
    }
}
