/*
 * Holds device activity data bound to JSON by Gson: each field is tied to a key through
 * @SerializedName, and the accessors only read or write those fields. The overrides at the end
 * fill the BaseEntity hooks: the id is device_id, the default file name is the simple class name,
 * and both URL templates are the same string, "activity/{$1}".
 */
package com.cyrero.smartings.data.entity;

import com.cyrero.smartings.data.entity.tmp.ActEntity;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ActInfoEntity extends BaseEntity {

    /**
     * Gson leaves any object field absent from the JSON as null, so this list and the other
     * reference fields can be null after parsing.
     */
    @SerializedName("delete_check_times")
    private List<Long> delete_check_times;
    @SerializedName("delete_type")
    private int delete_type;
    @SerializedName("device_id")
    private String device_id;
    @SerializedName("page")
    private int page;
    @SerializedName("page_token")
    private String page_token;
    @SerializedName("page_size")
    private int page_size;
    @SerializedName("total")
    private int total;
    @SerializedName("step")
    private int step;
    @SerializedName("calorie")
    private int calorie;
    @SerializedName("mileage")
    private int mileage;
    /**
     * Unlike the int counters above, time and the start and end values are held as long.
     */
    @SerializedName("time")
    private long time;
    @SerializedName("new_page_token")
    private String new_page_token;
    @SerializedName("start_time")
    private long start_time;
    @SerializedName("end_time")
    private long end_time;

    /**
     * Nested ActEntity items; Gson builds each one from the matching element of the JSON
     * "activity" array.
     */
    @SerializedName("activity")
    private List<ActEntity>  activity;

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

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getMileage() {
        return mileage;
    }

    public void setMileage(int mileage) {
        this.mileage = mileage;
    }

    public int getCalorie() {
        return calorie;
    }

    public void setCalorie(int calorie) {
        this.calorie = calorie;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getNew_page_token() {
        return new_page_token;
    }

    public void setNew_page_token(String new_page_token) {
        this.new_page_token = new_page_token;
    }

    public List<ActEntity> getActivity() {
        return activity;
    }

    public void setActivity(List<ActEntity> activity) {
        this.activity = activity;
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

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public long getEnd_time() {
        return end_time;
    }

    public void setEnd_time(long end_time) {
        this.end_time = end_time;
    }

    public long getStart_time() {
        return start_time;
    }

    public void setStart_time(long start_time) {
        this.start_time = start_time;
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    /**
     * Returns device_id unchanged, so an entity with no device set has a null id.
     */
    @Override public String getEntityId() {
        return device_id;
    }

    /**
     * Every instance yields the same name, "ActInfoEntity", whatever its fields hold.
     */
    @Override public String getEntityDefaultFileName() {
        return ActInfoEntity.class.getSimpleName();
    }

    /**
     * The {$1} placeholder is left for the caller to fill; list and single fetches resolve to the
     * same path because both templates match.
     */
    @Override
    public String GetListTURL() {
        return "activity/{$1}";
    }

    @Override
    public String GetTURL() {
        return "activity/{$1}";
    }

}
