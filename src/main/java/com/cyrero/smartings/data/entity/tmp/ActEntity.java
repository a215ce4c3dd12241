/*
 * Holds one activity record with step, mileage, calorie and power values plus many summary,
 * timestamp and extra fields, all filled by Gson from the JSON keys in the SerializedName
 * annotations. There is no logic beyond getters, setters and toString, so any range or consistency
 * checking happens elsewhere. A key missing from the JSON leaves its field at the Java default.
 * That is 0 for numbers, false for daylight_saving_time and null for strings, which callers cannot
 * tell apart from a real zero.
 */
package com.cyrero.smartings.data.entity.tmp;

import com.google.gson.annotations.SerializedName;

public class ActEntity {


    /**
     * step, mileage, calorie and power are int. Gson rejects a fractional value such as 12.5, or a
     * number above 2147483647, with a JsonSyntaxException instead of rounding or clamping, though
     * 12.0 is accepted as 12.
     */
    @SerializedName("step")
    private int step;
    @SerializedName("mileage")
    private int mileage;
    @SerializedName("calorie")
    private int calorie;
    @SerializedName("power")
    private int power;
    /**
     * time is long like the other timestamp fields, so a value such as 3000000000 fits where an
     * int field would fail.
     */
    @SerializedName("time")
    private long time;


    @SerializedName("duration")
    private int duration;
    /**
     * type and action_type are two distinct string keys kept side by side; nothing here derives
     * one from the other.
     */
    @SerializedName("type")
    private String type;
    @SerializedName("action_type")
    private String action_type;
    @SerializedName("awake")
    private int awake;
    /**
     * created_timestamp and updated_timestamp are separate long keys; this class neither compares
     * nor orders them.
     */
    @SerializedName("created_timestamp")
    private long created_timestamp;
    @SerializedName("credential_id")
    private String credential_id;
    /**
     * Gson maps JSON true or false here; the getter uses the is prefix, isDaylight_saving_time,
     * rather than get.
     */
    @SerializedName("daylight_saving_time")
    private boolean daylight_saving_time;
    @SerializedName("end_time")
    private long end_time;
    @SerializedName("fall_asleep")
    private int fall_asleep;
    @SerializedName("id")
    private String id;
    @SerializedName("restless")
    private int restless;
    /**
     * start_time and end_time are stored independently; nothing here checks that end_time is not
     * before start_time.
     */
    @SerializedName("start_time")
    private long start_time;
    /**
     * timezone is a whole number, so a JSON value with a fraction such as 5.5 fails to parse.
     */
    @SerializedName("timezone")
    private int timezone;
    @SerializedName("total_calories")
    private int total_calories;
    @SerializedName("total_steps")
    private int total_steps;
    /**
     * total_distance is the only float field, so it keeps fractions that the int mileage field
     * would reject.
     */
    @SerializedName("total_distance")
    private float total_distance;
    /**
     * The total_ fields sit alongside the plain step and calorie fields as separate keys, so a
     * record can carry both without either being computed from the other.
     */
    @SerializedName("total_duration")
    private int total_duration;
    @SerializedName("updated_timestamp")
    private long updated_timestamp;
    @SerializedName("value_max")
    private int value_max;
    @SerializedName("value_min")
    private int value_min;
    /**
     * The JSON keys are info_1 to info_4, while the fields and accessors use xinfo_1 to xinfo_4,
     * so the annotations must keep the info_n keys for Gson to match. info_1 and info_2 are long;
     * info_3 and info_4 are strings.
     */
    @SerializedName("info_1")
    private long xinfo_1;
    @SerializedName("info_2")
    private long xinfo_2;
    @SerializedName("info_3")
    private String xinfo_3;
    @SerializedName("info_4")
    private String xinfo_4;


    /**
     * Accessors come in get/set pairs that read and write the fields directly, with no validation
     * or copying.
     */
    public String getAction_type() {
        return action_type;
    }

    public void setAction_type(String action_type) {
        this.action_type = action_type;
    }

    public int getAwake() {
        return awake;
    }

    public void setAwake(int awake) {
        this.awake = awake;
    }

    public long getCreated_timestamp() {
        return created_timestamp;
    }

    public void setCreated_timestamp(long created_timestamp) {
        this.created_timestamp = created_timestamp;
    }

    public String getCredential_id() {
        return credential_id;
    }

    public void setCredential_id(String credential_id) {
        this.credential_id = credential_id;
    }

    public boolean isDaylight_saving_time() {
        return daylight_saving_time;
    }

    public void setDaylight_saving_time(boolean daylight_saving_time) {
        this.daylight_saving_time = daylight_saving_time;
    }


    public int getFall_asleep() {
        return fall_asleep;
    }

    public void setFall_asleep(int fall_asleep) {
        this.fall_asleep = fall_asleep;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }


    public int getRestless() {
        return restless;
    }

    public void setRestless(int restless) {
        this.restless = restless;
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

    public long getUpdated_timestamp() {
        return updated_timestamp;
    }

    public void setUpdated_timestamp(long updated_timestamp) {
        this.updated_timestamp = updated_timestamp;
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


    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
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

    public int getPower() {
        return power;
    }

    public void setPower(int power) {
        this.power = power;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }


    /**
     * Labels use the Java field names, so the info_n values print as xinfo_1 to xinfo_4, and
     * strings are wrapped in single quotes while numbers are not.
     */
    @Override
    public String toString() {
        return "ActEntity{" +
                "step=" + step +
                ", mileage=" + mileage +
                ", calorie=" + calorie +
                ", power=" + power +
                ", time=" + time +
                ", duration=" + duration +
                ", type='" + type + '\'' +
                ", action_type='" + action_type + '\'' +
                ", awake=" + awake +
                ", created_timestamp=" + created_timestamp +
                ", credential_id='" + credential_id + '\'' +
                ", daylight_saving_time=" + daylight_saving_time +
                ", end_time=" + end_time +
                ", fall_asleep=" + fall_asleep +
                ", id='" + id + '\'' +
                ", restless=" + restless +
                ", start_time=" + start_time +
                ", timezone=" + timezone +
                ", total_calories=" + total_calories +
                ", total_steps=" + total_steps +
                ", total_distance=" + total_distance +
                ", total_duration=" + total_duration +
                ", updated_timestamp=" + updated_timestamp +
                ", value_max=" + value_max +
                ", value_min=" + value_min +
                ", xinfo_1=" + xinfo_1 +
                ", xinfo_2=" + xinfo_2 +
                ", xinfo_3='" + xinfo_3 + '\'' +
                ", xinfo_4='" + xinfo_4 + '\'' +
                '}';
    }
}
