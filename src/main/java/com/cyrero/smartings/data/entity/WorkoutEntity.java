/*
 * Groups workout data that Gson maps to and from JSON: the time window, paging keys, device and
 * uid, a list of WorkoutInfoEnity items and a total, plus delete_check_times and delete_type. Its
 * BaseEntity overrides give uid as the entity id and "WorkoutEntity" as the default file name.
 * They also give the same "workout/{$1}" path for both single and list access.
 */
package com.cyrero.smartings.data.entity;

import com.cyrero.smartings.data.entity.tmp.WorkoutInfoEnity;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * 运动信息
 */
public class WorkoutEntity extends BaseEntity {
    @SerializedName("uid")
    private String uid;
    /**
     * Starts as an empty list, so a new instance returns a non-null list from getWorkout until
     * setWorkout replaces it; delete_check_times has no such default and stays null until set.
     */
    @SerializedName("workout")
    private List<WorkoutInfoEnity> workout = new ArrayList<>();
    @SerializedName("device_id")
    private String device_id;
    /**
     * start_time and end_time are long, so values past the int limit of 2147483647 still parse.
     */
    @SerializedName("start_time")
    private long start_time;
    @SerializedName("end_time")
    private long end_time;
    /**
     * page_token and new_page_token are separate JSON keys; this class only stores both and never
     * copies one into the other.
     */
    @SerializedName("page_token")
    private String page_token;
    @SerializedName("page_size")
    private int page_size;
    @SerializedName("new_page_token")
    private String new_page_token;
    @SerializedName("total")
    private int total;
    @SerializedName("delete_check_times")
    private List<Long> delete_check_times;
    @SerializedName("delete_type")
    private int delete_type;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public List<WorkoutInfoEnity> getWorkout() {
        return workout;
    }

    public void setWorkout(List<WorkoutInfoEnity> workout) {
        this.workout = workout;
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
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

    public String getPage_token() {
        return page_token;
    }

    public void setPage_token(String page_token) {
        this.page_token = page_token;
    }

    public int getPage_size() {
        return page_size;
    }

    public void setPage_size(int page_size) {
        this.page_size = page_size;
    }

    public String getNew_page_token() {
        return new_page_token;
    }

    public void setNew_page_token(String new_page_token) {
        this.new_page_token = new_page_token;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<Long> getDelete_check_times() {
        return delete_check_times;
    }

    public void setDelete_check_times(List<Long> delete_check_times) {
        this.delete_check_times = delete_check_times;
    }

    public int getDelete_type() {
        return delete_type;
    }

    public void setDelete_type(int delete_type) {
        this.delete_type = delete_type;
    }

    @Override
    public String getEntityDefaultFileName() {
        return WorkoutEntity.class.getSimpleName();
    }

    /**
     * The id is uid here, not device_id, even though device_id is also present.
     */
    @Override
    public String getEntityId() {
        return uid;
    }

    /**
     * Same template as GetTURL, so list and single requests resolve to one path.
     */
    @Override
    public String GetListTURL() {
        return "workout/{$1}";
    }

    @Override
    public String GetTURL() {
        return "workout/{$1}";
    }
}
