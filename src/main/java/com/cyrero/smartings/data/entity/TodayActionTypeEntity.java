package com.cyrero.smartings.data.entity;

import com.google.gson.annotations.SerializedName;

/**
 * One filter of a TodayInfoEntity: the records of one cloud table (dbname) between start_time and
 * end_time whose action type is one of action_type (all records when it is empty).
 */
public class TodayActionTypeEntity {

    /**
     * The cloud tables a filter can name.
     */
    public enum DbName {
        ACTIVITY("activity"),
        HEALTH("health"),
        HEALTHSUMMARY("healthsummary"),
        TIMELINE("timeline"),
        WORKOUT("workout");

        private final String dbName;

        DbName(String dbName) {
            this.dbName = dbName;
        }

        public String getDbName() {
            return dbName;
        }
    }

    @SerializedName("action_type")
    private String[] action_type;
    @SerializedName("dbname")
    private String dbname;
    @SerializedName("start_time")
    private long start_time;
    @SerializedName("end_time")
    private long end_time;

    public String[] getAction_type() {
        return action_type;
    }

    public void setAction_type(String[] action_type) {
        this.action_type = action_type;
    }

    public void setDbname(String dbname) {
        this.dbname = dbname;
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
}
