/*
 * Holds one long per data category for a device, each read from its own JSON key, and gives
 * BaseEntity the device id as entity id and one timestamp path template for list and single calls.
 * No method relates the six values to each other; each getter and setter touches only its own
 * field.
 */
package com.cyrero.smartings.data.entity;

import com.google.gson.annotations.SerializedName;

/**
 * The latest upload time of each data category of one device.
 */
public class SportDataTimeStampEntity extends BaseEntity {

    @SerializedName("device_id")
    private String device_id;
    /**
     * Every timestamp field lacks an initializer, so a category missing from the JSON reads as 0
     * rather than failing.
     */
    @SerializedName("activity_latest_upload_timestamp")
    private long activity_latest_upload_timestamp;
    @SerializedName("health_latest_upload_timestamp")
    private long health_latest_upload_timestamp;
    /**
     * Three keys carry a "_data" infix and three do not; each string must match the wire key
     * exactly, whatever the Java field is called.
     */
    @SerializedName("healthsummary_data_latest_upload_timestamp")
    private long healthsummary_data_latest_upload_timestamp;
    /**
     * Sleep has a timestamp here but is not among the DbName values in TodayActionTypeEntity.
     */
    @SerializedName("sleep_latest_upload_timestamp")
    private long sleep_latest_upload_timestamp;
    @SerializedName("timeline_data_latest_upload_timestamp")
    private long timeline_data_latest_upload_timestamp;
    /**
     * Declared as long, so a millisecond value fits where an int would overflow beyond 2147483647.
     */
    @SerializedName("workout_data_latest_upload_timestamp")
    private long workout_data_latest_upload_timestamp;

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public long getActivity_latest_upload_timestamp() {
        return activity_latest_upload_timestamp;
    }

    public void setActivity_latest_upload_timestamp(long activity_latest_upload_timestamp) {
        this.activity_latest_upload_timestamp = activity_latest_upload_timestamp;
    }

    public long getHealth_latest_upload_timestamp() {
        return health_latest_upload_timestamp;
    }

    public void setHealth_latest_upload_timestamp(long health_latest_upload_timestamp) {
        this.health_latest_upload_timestamp = health_latest_upload_timestamp;
    }

    public long getHealthsummary_data_latest_upload_timestamp() {
        return healthsummary_data_latest_upload_timestamp;
    }

    public void setHealthsummary_data_latest_upload_timestamp(long healthsummary_data_latest_upload_timestamp) {
        this.healthsummary_data_latest_upload_timestamp = healthsummary_data_latest_upload_timestamp;
    }

    public long getSleep_latest_upload_timestamp() {
        return sleep_latest_upload_timestamp;
    }

    public void setSleep_latest_upload_timestamp(long sleep_latest_upload_timestamp) {
        this.sleep_latest_upload_timestamp = sleep_latest_upload_timestamp;
    }

    public long getTimeline_data_latest_upload_timestamp() {
        return timeline_data_latest_upload_timestamp;
    }

    public void setTimeline_data_latest_upload_timestamp(long timeline_data_latest_upload_timestamp) {
        this.timeline_data_latest_upload_timestamp = timeline_data_latest_upload_timestamp;
    }

    public long getWorkout_data_latest_upload_timestamp() {
        return workout_data_latest_upload_timestamp;
    }

    public void setWorkout_data_latest_upload_timestamp(long workout_data_latest_upload_timestamp) {
        this.workout_data_latest_upload_timestamp = workout_data_latest_upload_timestamp;
    }

    @Override
    public String getEntityId() {
        // Uses the device id, so the entity id is the same for every category timestamp of one
        // device.
        return device_id;
    }

    @Override
    public String getEntityDefaultFileName() {
        // Resolved from the class literal, giving "SportDataTimeStampEntity" even for a subclass.
        return SportDataTimeStampEntity.class.getSimpleName();
    }

    @Override
    public String GetListTURL() {
        // The list and single templates are identical, so one change must be made in both methods
        // to keep them in step.
        return "timestamp/{$1}";
    }

    @Override
    public String GetTURL() {
        return "timestamp/{$1}";
    }
}
