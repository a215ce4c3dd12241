/*
 * Maps one JSON summary record field by field with Gson keys; it has no logic, and every getter
 * returns exactly what the matching setter or JSON stored.
 */
package com.cyrero.smartings.data.entity.tmp;

import com.google.gson.annotations.SerializedName;

/**
 * One health summary record: the period (check_time to end_time), maximum, minimum and average,
 * the time zone and two extra infos.
 */
public class HealthSummaryEntity {

    /**
     * Primitive fields have no initializers, so an absent key leaves 0, or false for the boolean.
     */
    @SerializedName("check_time")
    private long check_time;
    @SerializedName("end_time")
    private long end_time;
    /**
     * Held as a String; nothing here links it to another entity.
     */
    @SerializedName("credential_id")
    private String credential_id;
    @SerializedName("maxvalue")
    private int maxvalue;
    @SerializedName("minvalue")
    private int minvalue;
    @SerializedName("average")
    private int average;
    /**
     * Declared as int, so a fractional zone offset in the JSON cannot be stored as given.
     */
    @SerializedName("timezone")
    private int timezone;
    @SerializedName("daylight_saving_time")
    private boolean daylight_saving_time;
    /**
     * The keys are info1 and info2 here but info_1 and info_2 in HeartMEntity; each class must
     * keep its own spelling.
     */
    @SerializedName("info1")
    private int info1;
    @SerializedName("info2")
    private int info2;
    /**
     * Kept as a free String, so any type value in the JSON is accepted unchanged.
     */
    @SerializedName("type")
    private String type;

    public long getCheck_time() {
        return check_time;
    }

    public void setCheck_time(long check_time) {
        this.check_time = check_time;
    }

    public long getEnd_time() {
        return end_time;
    }

    public void setEnd_time(long end_time) {
        this.end_time = end_time;
    }

    public String getCredential_id() {
        return credential_id;
    }

    public void setCredential_id(String credential_id) {
        this.credential_id = credential_id;
    }

    public int getMaxvalue() {
        return maxvalue;
    }

    public void setMaxvalue(int maxvalue) {
        this.maxvalue = maxvalue;
    }

    public int getMinvalue() {
        return minvalue;
    }

    public void setMinvalue(int minvalue) {
        this.minvalue = minvalue;
    }

    public int getAverage() {
        return average;
    }

    public void setAverage(int average) {
        this.average = average;
    }

    public int getTimezone() {
        return timezone;
    }

    public void setTimezone(int timezone) {
        this.timezone = timezone;
    }

    public boolean isDaylight_saving_time() {
        return daylight_saving_time;
    }

    public void setDaylight_saving_time(boolean daylight_saving_time) {
        this.daylight_saving_time = daylight_saving_time;
    }

    public int getInfo1() {
        return info1;
    }

    public void setInfo1(int info1) {
        this.info1 = info1;
    }

    public int getInfo2() {
        return info2;
    }

    public void setInfo2(int info2) {
        this.info2 = info2;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
