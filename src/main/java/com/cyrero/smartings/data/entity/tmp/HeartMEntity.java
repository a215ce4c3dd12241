/*
 * Maps one heart rate record to Gson keys; there is no logic, only field access.
 */
package com.cyrero.smartings.data.entity.tmp;

import com.google.gson.annotations.SerializedName;

/**
 * One heart rate record: check time, type, value and two extra infos.
 */
public class HeartMEntity {

    /**
     * A long, so millisecond times fit; an absent key leaves 0, as with the other primitive
     * fields.
     */
    @SerializedName("check_time")
    private long check_time;
    @SerializedName("type")
    private String type;
    @SerializedName("value")
    private int value;
    /**
     * Underscored keys info_1 and info_2, unlike info1 and info2 in HealthSummaryEntity.
     */
    @SerializedName("info_1")
    private int info_1;
    @SerializedName("info_2")
    private int info_2;

    public long getCheck_time() {
        return check_time;
    }

    public void setCheck_time(long check_time) {
        this.check_time = check_time;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getInfo_1() {
        return info_1;
    }

    public void setInfo_1(int info_1) {
        this.info_1 = info_1;
    }

    public int getInfo_2() {
        return info_2;
    }

    public void setInfo_2(int info_2) {
        this.info_2 = info_2;
    }
}
