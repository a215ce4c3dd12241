/*
 * Holds the device_id key of a fence request or reply and supplies the overrides BaseEntity asks
 * for: the entity id, a default file name equal to the simple class name, and one path template
 * shared by list and single calls.
 */
package com.cyrero.smartings.data.entity;

import com.google.gson.annotations.SerializedName;

/**
 * A geo fence of one watch; the list path takes the device id.
 */
public class FenceEntity extends BaseEntity {

    @SerializedName("device_id")
    private String device_id;

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    @Override
    public String getEntityId() {
        return device_id;
    }

    @Override
    public String getEntityDefaultFileName() {
        return FenceEntity.class.getSimpleName();
    }

    @Override
    public String GetListTURL() {
        return "fence/{$1}";
    }

    @Override
    public String GetTURL() {
        return "fence/{$1}";
    }
}
