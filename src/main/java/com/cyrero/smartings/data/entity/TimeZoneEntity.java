/*
 * Holds one time-zone record that Gson fills from the JSON keys named in the SerializedName
 * annotations, and that Android can pass between components as a Parcelable. Apart from the Parcel
 * path, the fields are read and written only through plain getters and setters. The Parcel path
 * ties the protected constructor, writeToParcel and CREATOR together. The constructor reads back
 * exactly what writeToParcel writes: lng, lat and dstoffset.
 */
package com.cyrero.smartings.data.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyrero.smartings.data.uiEntity.BaseUiEntity;
import com.google.gson.annotations.SerializedName;

public class TimeZoneEntity extends BaseUiEntity implements Parcelable {


    /**
     * lng and lat are kept as strings exactly as received, so no number parsing or range check
     * happens here.
     */
    @SerializedName("lng")
    private String lng;
    @SerializedName("lat")
    private String lat;
    @SerializedName("dstoffset")
    private float dstoffset;
    @SerializedName("countryname")
    private String countryname;
    /**
     * The JSON key keeps the capitalised TimeZoneId spelling; the annotation, not the field or
     * setter name, decides what Gson matches.
     */
    @SerializedName("TimeZoneId")
    private String TimeZoneId;
    @SerializedName("gmtoffset")
    private String gmtoffset;

    public TimeZoneEntity() {
    }

    /**
     * Must read in the same order and with the same types as writeToParcel (string, string,
     * float); swapping the first two reads would put the lat value into lng.
     */
    protected TimeZoneEntity(Parcel in) {
        lng = in.readString();
        lat = in.readString();
        dstoffset = in.readFloat();
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public float getDstoffset() {
        return dstoffset;
    }

    public void setDstoffset(float dstoffset) {
        this.dstoffset = dstoffset;
    }

    @Override
    public int describeContents() {
        // Returning 0 tells Android the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(lng);
        dest.writeString(lat);
        dest.writeFloat(dstoffset);
    }

    /**
     * Android finds this field by the name CREATOR when unparcelling, so it must stay public,
     * static and named exactly so.
     */
    public static final Creator<TimeZoneEntity> CREATOR = new Creator<TimeZoneEntity>() {
        @Override
        public TimeZoneEntity createFromParcel(Parcel in) {
            return new TimeZoneEntity(in);
        }

        @Override
        public TimeZoneEntity[] newArray(int size) {
            return new TimeZoneEntity[size];
        }
    };

    public String getCountryname() {
        return countryname;
    }

    public void setCountryname(String countryname) {
        this.countryname = countryname;
    }

    public String getTimeZoneId() {
        return TimeZoneId;
    }

    public void setTimeZoneId(String timeZoneId) {
        TimeZoneId = timeZoneId;
    }

    public String getGmtoffset() {
        return gmtoffset;
    }

    public void setGmtoffset(String gmtoffset) {
        this.gmtoffset = gmtoffset;
    }

    @Override
    public String toString() {
        return "TimeZoneEntity{" +
                "lng='" + lng + '\'' +
                ", lat='" + lat + '\'' +
                ", dstoffset=" + dstoffset +
                ", countryname='" + countryname + '\'' +
                ", TimeZoneId='" + TimeZoneId + '\'' +
                ", gmtoffset='" + gmtoffset + '\'' +
                '}';
    }
}
