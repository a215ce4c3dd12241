/*
 * Gson data holder for one timeline record. Each field is bound by @SerializedName to the JSON key
 * with the same spelling, and the accessors only read and write the fields, with no checks or
 * conversion. Keys missing from a reply leave the primitives at 0 or false and the strings at
 * null, so a stored 0 cannot be told apart from an absent value.
 */
package com.cyrero.smartings.data.entity.tmp;

import com.google.gson.annotations.SerializedName;

/**
 * One timeline record; the same shape as ActEntity's timeline part (action type, period, sleep
 * stages, totals, value range and four extra infos).
 */
public class TimeLineInfoEntity {

    /**
     * The action type is kept as a raw string, and nothing in this class checks it against a set
     * of known types.
     */
    @SerializedName("action_type")
    private String action_type;
    /**
     * start_time and end_time are stored exactly as parsed, with no unit conversion and no check
     * that end_time comes after start_time.
     */
    @SerializedName("start_time")
    private long start_time;
    @SerializedName("end_time")
    private long end_time;
    /**
     * awake, fall_asleep and restless are plain ints filled only from the reply; nothing here
     * relates them to the record's period.
     */
    @SerializedName("awake")
    private int awake;
    @SerializedName("fall_asleep")
    private int fall_asleep;
    @SerializedName("restless")
    private int restless;
    /**
     * Stored next to timezone and never applied by this class, so start_time and end_time are not
     * adjusted by either field.
     */
    @SerializedName("daylight_saving_time")
    private boolean daylight_saving_time;
    @SerializedName("timezone")
    private int timezone;
    @SerializedName("total_calories")
    private int total_calories;
    @SerializedName("total_steps")
    private int total_steps;
    /**
     * total_distance is the only float among the totals. A fractional reply value parses here,
     * while the same value under an int key such as total_steps would fail to parse.
     */
    @SerializedName("total_distance")
    private float total_distance;
    @SerializedName("total_duration")
    private int total_duration;
    /**
     * value_max and value_min are stored independently, and nothing enforces value_min <=
     * value_max.
     */
    @SerializedName("value_max")
    private int value_max;
    @SerializedName("value_min")
    private int value_min;
    /**
     * xinfo_1 and xinfo_2 are longs while xinfo_3 and xinfo_4 are strings. Changing one of these
     * types changes which JSON values still parse.
     */
    @SerializedName("xinfo_1")
    private long xinfo_1;
    @SerializedName("xinfo_2")
    private long xinfo_2;
    @SerializedName("xinfo_3")
    private String xinfo_3;
    @SerializedName("xinfo_4")
    private String xinfo_4;

    public String getAction_type() {
        return action_type;
    }

    public void setAction_type(String action_type) {
        this.action_type = action_type;
    }

    public long getStart_time() {
        return start_time;
    }

    public void setStart_time(long start_time) {
        this.start_time = start_time;
    }

    public long getEnd_time() {
        return end_time;
    }

    public void setEnd_time(long end_time) {
        this.end_time = end_time;
    }

    public int getAwake() {
        return awake;
    }

    public void setAwake(int awake) {
        this.awake = awake;
    }

    public int getFall_asleep() {
        return fall_asleep;
    }

    public void setFall_asleep(int fall_asleep) {
        this.fall_asleep = fall_asleep;
    }

    public int getRestless() {
        return restless;
    }

    public void setRestless(int restless) {
        this.restless = restless;
    }

    public boolean isDaylight_saving_time() {
        return daylight_saving_time;
    }

    public void setDaylight_saving_time(boolean daylight_saving_time) {
        this.daylight_saving_time = daylight_saving_time;
    }

    public int getTimezone() {
        return timezone;
    }

    public void setTimezone(int timezone) {
        this.timezone = timezone;
    }

    public int getTotal_calories() {
        return total_calories;
    }

    public void setTotal_calories(int total_calories) {
        this.total_calories = total_calories;
    }

    public int getTotal_steps() {
        return total_steps;
    }

    public void setTotal_steps(int total_steps) {
        this.total_steps = total_steps;
    }

    public float getTotal_distance() {
        return total_distance;
    }

    public void setTotal_distance(float total_distance) {
        this.total_distance = total_distance;
    }

    public int getTotal_duration() {
        return total_duration;
    }

    public void setTotal_duration(int total_duration) {
        this.total_duration = total_duration;
    }

    public int getValue_max() {
        return value_max;
    }

    public void setValue_max(int value_max) {
        this.value_max = value_max;
    }

    public int getValue_min() {
        return value_min;
    }

    public void setValue_min(int value_min) {
        this.value_min = value_min;
    }

    public long getXinfo_1() {
        return xinfo_1;
    }

    public void setXinfo_1(long xinfo_1) {
        this.xinfo_1 = xinfo_1;
    }

    public long getXinfo_2() {
        return xinfo_2;
    }

    public void setXinfo_2(long xinfo_2) {
        this.xinfo_2 = xinfo_2;
    }

    public String getXinfo_3() {
        return xinfo_3;
    }

    public void setXinfo_3(String xinfo_3) {
        this.xinfo_3 = xinfo_3;
    }

    public String getXinfo_4() {
        return xinfo_4;
    }

    public void setXinfo_4(String xinfo_4) {
        this.xinfo_4 = xinfo_4;
    }
}
