/*
 * Gson-mapped daily figures for one device (steps, calories, distance, active duration and sleep
 * length), keyed by device_id, with "dailyrecord/{$1}" as both URL templates. Every numeric field
 * except calories has an int setter alongside one that takes the field's own wider type.
 */
package com.cyrero.smartings.data.entity;

import com.google.gson.annotations.SerializedName;

public class DailyGoalInfoEntity extends BaseEntity {

    @SerializedName("device_id")
    private String device_id;
    @SerializedName("steps")
    private long steps;
    @SerializedName("calories")
    private int calories;
    @SerializedName("distance")
    private double distance;
    @SerializedName("active_duration")
    private long active_duration;
    @SerializedName("sleep_time_length")
    private long sleep_time_length;


    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    /**
     * The int overloads widen into the long or double field, so setSteps(1200) stores 1200L with
     * no loss.
     */
    public void setSteps(int steps) {
        this.steps = steps;
    }

    /**
     * Calories is the only int field here and has just the int setter and getter.
     */
    public int getCalories() {
        return calories;
    }

    public void setCalories(int calories) {
        this.calories = calories;
    }

    /**
     * An int distance is stored as a whole double, e.g. 5 becomes 5.0; pass a double for
     * fractional values.
     */
    public void setDistance(int distance) {
        this.distance = distance;
    }

    public void setActive_duration(int active_duration) {
        this.active_duration = active_duration;
    }

    public void setSleep_time_length(int sleep_time_length) {
        this.sleep_time_length = sleep_time_length;
    }

    public long getSteps() {
        return steps;
    }

    public void setSteps(long steps) {
        this.steps = steps;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public long getActive_duration() {
        return active_duration;
    }

    public void setActive_duration(long active_duration) {
        this.active_duration = active_duration;
    }

    public long getSleep_time_length() {
        return sleep_time_length;
    }

    public void setSleep_time_length(long sleep_time_length) {
        this.sleep_time_length = sleep_time_length;
    }

    /**
     * Keyed by device, so a null device_id gives a null id.
     */
    @Override public String getEntityId() {
        return device_id;
    }

    @Override public String getEntityDefaultFileName() {
        return DailyGoalInfoEntity.class.getSimpleName();
    }


    @Override
    public String GetListTURL() {
        return "dailyrecord/{$1}";
    }

    @Override
    public String GetTURL() {
        return "dailyrecord/{$1}";
    }

}
