/*
 * Gson holder for one workout record, made up of a save time, a value, heart rate, lap, status and
 * type codes, and three int extras. The keys are camelCase and identical to the field names,
 * unlike the snake_case keys of the timeline record. The accessors only store and return values.
 * Because every field is a primitive, keys missing from a reply leave 0 or false.
 */
package com.cyrero.smartings.data.entity.tmp;

import com.google.gson.annotations.SerializedName;

/**
 * One workout record as a WorkoutEntity carries it.
 */
public class WorkoutInfoEnity {

    /**
     * saveTime is the only long. Every other number is an int, so a reply number beyond int range
     * under those keys fails to parse.
     */
    @SerializedName("saveTime")
    private long saveTime;
    @SerializedName("value")
    private int value;
    @SerializedName("heartRate")
    private int heartRate;
    @SerializedName("lapNum")
    private int lapNum;
    /**
     * statusEnum, dataType and watchType are raw ints, and this class does not map them to named
     * values.
     */
    @SerializedName("statusEnum")
    private int statusEnum;
    /**
     * timezone and daylightSavingTime are stored as received and are not applied to saveTime here.
     */
    @SerializedName("timezone")
    private int timezone;
    @SerializedName("daylightSavingTime")
    private boolean daylightSavingTime;
    @SerializedName("dataType")
    private int dataType;
    @SerializedName("watchType")
    private int watchType;
    /**
     * Three int extras, unlike the timeline record's two long and two string extras.
     */
    @SerializedName("xinfo1")
    private int xinfo1;
    @SerializedName("xinfo2")
    private int xinfo2;
    @SerializedName("xinfo3")
    private int xinfo3;

    public long getSaveTime() {
        return saveTime;
    }

    public void setSaveTime(long saveTime) {
        this.saveTime = saveTime;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    public int getLapNum() {
        return lapNum;
    }

    public void setLapNum(int lapNum) {
        this.lapNum = lapNum;
    }

    public int getStatusEnum() {
        return statusEnum;
    }

    public void setStatusEnum(int statusEnum) {
        this.statusEnum = statusEnum;
    }

    public int getTimezone() {
        return timezone;
    }

    public void setTimezone(int timezone) {
        this.timezone = timezone;
    }

    public boolean isDaylightSavingTime() {
        return daylightSavingTime;
    }

    public void setDaylightSavingTime(boolean daylightSavingTime) {
        this.daylightSavingTime = daylightSavingTime;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public int getWatchType() {
        return watchType;
    }

    public void setWatchType(int watchType) {
        this.watchType = watchType;
    }

    public int getXinfo1() {
        return xinfo1;
    }

    public void setXinfo1(int xinfo1) {
        this.xinfo1 = xinfo1;
    }

    public int getXinfo2() {
        return xinfo2;
    }

    public void setXinfo2(int xinfo2) {
        this.xinfo2 = xinfo2;
    }

    public int getXinfo3() {
        return xinfo3;
    }

    public void setXinfo3(int xinfo3) {
        this.xinfo3 = xinfo3;
    }
}
