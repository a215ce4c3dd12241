/*
 * Gson-mapped record of one badge state for a device, with plain accessors over its fields. Its
 * BaseEntity overrides key it by device_id, name its default file after the class, and give
 * "badge/{$1}" as both the list and the single URL template.
 */
package com.cyrero.smartings.data.entity;

import com.google.gson.annotations.SerializedName;

/**
 * 徽章实体类
 */
public class BadgeEntity extends BaseEntity {

    @SerializedName("device_id")
    private String device_id;
    /**
     * Unlike device_id, these keys are camelCase, and Gson matches them case-sensitively exactly
     * as written here.
     */
    @SerializedName("badgeId")
    private int badgeId;
    /**
     * Both timestamps are long; a key missing from the JSON leaves 0.
     */
    @SerializedName("createdTimestamp")
    private long createdTimestamp;
    @SerializedName("updatedTimestamp")
    private long updatedTimestamp;
    @SerializedName("badgeStatus")
    private int badgeStatus;
    @SerializedName("trackerValue")
    private int trackerValue;


    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public int getBadgeId() {
        return badgeId;
    }

    public void setBadgeId(int badgeId) {
        this.badgeId = badgeId;
    }

    public long getCreatedTimestamp() {
        return createdTimestamp;
    }

    public void setCreatedTimestamp(long createdTimestamp) {
        this.createdTimestamp = createdTimestamp;
    }

    public long getUpdatedTimestamp() {
        return updatedTimestamp;
    }

    public void setUpdatedTimestamp(long updatedTimestamp) {
        this.updatedTimestamp = updatedTimestamp;
    }

    public int getBadgeStatus() {
        return badgeStatus;
    }

    public void setBadgeStatus(int badgeStatus) {
        this.badgeStatus = badgeStatus;
    }

    public int getTrackerValue() {
        return trackerValue;
    }

    public void setTrackerValue(int trackerValue) {
        this.trackerValue = trackerValue;
    }

    /**
     * The id is the device, not badgeId, so all badges of one device share an id.
     */
    @Override public String getEntityId() {
        return device_id;
    }

    @Override public String getEntityDefaultFileName() {
        return BadgeEntity.class.getSimpleName();
    }

    @Override
    public String GetListTURL() {
        return "badge/{$1}";
    }

    @Override
    public String GetTURL() {
        return "badge/{$1}";
    }

}
