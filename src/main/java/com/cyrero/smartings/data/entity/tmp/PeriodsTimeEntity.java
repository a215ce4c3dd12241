package com.cyrero.smartings.data.entity.tmp;

import com.google.gson.annotations.SerializedName;

/**
 * A time period of a watch setting (do not disturb, inactivity reminder): start and end as the
 * watch's time strings.
 */
public class PeriodsTimeEntity {

    @SerializedName("start")
    private String start;
    @SerializedName("end")
    private String end;

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }
}
