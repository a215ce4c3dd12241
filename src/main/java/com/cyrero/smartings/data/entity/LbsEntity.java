/*
 * Sends or receives a location query for one watch and reports the device id and a single lbs path
 * template to BaseEntity for both list and single calls.
 */
package com.cyrero.smartings.data.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Location query of one watch: device id and the time range (start, end).
 */
public class LbsEntity extends BaseEntity {

    @SerializedName("device_id")
    private String device_id;
    /**
     * The keys here are start and end, not start_time and end_time as in the health and timeline
     * entities; an absent key leaves 0.
     */
    @SerializedName("start")
    private long start;
    @SerializedName("end")
    private long end;

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    @Override
    public String getEntityId() {
        // The device id doubles as entity id, so queries for one watch with different ranges share
        // it.
        return device_id;
    }

    @Override
    public String getEntityDefaultFileName() {
        return LbsEntity.class.getSimpleName();
    }

    @Override
    public String GetListTURL() {
        return "lbs/{$1}";
    }

    @Override
    public String GetTURL() {
        return "lbs/{$1}";
    }
}
