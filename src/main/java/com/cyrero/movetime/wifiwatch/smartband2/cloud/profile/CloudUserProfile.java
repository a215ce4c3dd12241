/*
 * Holds one user's profile: a name, body measurements, a birth date split into year, month and
 * day, gender, handedness, icon fields, a setting state, a unit and three extra info values. An
 * instance either starts from the fixed defaults of the public constructor or is rebuilt by
 * CREATOR from a Parcel that writeToParcel produced, so the write and read sequences together form
 * one format. The projection array lists the matching UserProfileColumns names, starting with the
 * _ID column inherited from BaseColumns.
 */
package com.cyrero.movetime.wifiwatch.smartband2.cloud.profile;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyrero.movetime.wifiwatch.smartband2.cloud.provider.CloudContract;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.provider.CloudContract.UserProfileColumns;

public final class CloudUserProfile
        implements
            Parcelable,
            CloudContract.UserProfileColumns {

    /**
     * Static, so a single flag is shared by all profiles.
     */
    public static boolean enabled = true;

    private long id;

    private String userId;

    private String userName;

    private int heightCm;

    private float weightKg;

    private int birthYear;

    private int birthMonth;

    private int birthDay;

    /**
     * bodyFat and bodyWater are set only by the public constructor here. Neither the parcel format
     * nor the projection includes them, so an instance read from a Parcel holds 0 for both.
     */
    private float bodyFat;

    private float bodyWater;

    private String gender;

    private String usualHand;

    private String iconId;

    private String iconUrl;

    private int userSettingState;

    private int unit;

    /**
     * A query with this projection returns its columns in this order, so any read by position must
     * follow it.
     */
    private static final String[] projection           = new String[]{
            UserProfileColumns._ID,
            UserProfileColumns.USER_ID,
            UserProfileColumns.USER_NAME,
            UserProfileColumns.HEIGHT_CM,
            UserProfileColumns.WEIGHT_KG,
            UserProfileColumns.BIRTH_YEAR,
            UserProfileColumns.BIRTH_MONTH,
            UserProfileColumns.BIRTH_DAY,
            UserProfileColumns.GENDER,
            UserProfileColumns.USUAL_HAND,
            UserProfileColumns.ICON_ID,
            UserProfileColumns.ICON_URL,
            UserProfileColumns.USER_SETTING_STATE,
            UserProfileColumns.UNIT,
            UserProfileColumns.INFO_2,
            UserProfileColumns.INFO_3,
            UserProfileColumns.INFO_4,
    };

    /**
     * Android calls createFromParcel to rebuild a profile through the package-private Parcel
     * constructor, and newArray to size arrays of profiles.
     */
    public static final Creator<CloudUserProfile> CREATOR = new Creator<CloudUserProfile>() {

        @Override
        public CloudUserProfile createFromParcel(Parcel source) {
            return new CloudUserProfile(source);
        }

        @Override
        public CloudUserProfile[] newArray(int size) {
            return new CloudUserProfile[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes seventeen values in a fixed sequence that the Parcel constructor reads back one for
     * one. Adding, removing or reordering a write without the matching read shifts every later
     * field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(userId);
        dest.writeString(userName);
        dest.writeInt(heightCm);
        dest.writeFloat(weightKg);
        dest.writeInt(birthYear);
        dest.writeInt(birthMonth);
        dest.writeInt(birthDay);
        dest.writeString(gender);
        dest.writeString(usualHand);
        dest.writeString(iconId);
        dest.writeString(iconUrl);
        dest.writeInt(userSettingState);
        dest.writeInt(unit);
        dest.writeInt(info2);
        dest.writeString(info3);
        dest.writeString(info4);
    }

    /**
     * Every String field starts non-null, including info3 and info4 declared at the end of the
     * class. id and userSettingState both start at -1.
     */
    public CloudUserProfile(){
        this.id = -1;
        this.userId = "";
        this.userName = "";
        this.heightCm = 170;
        this.weightKg = 70;
        this.birthYear = 1985;
        this.birthMonth = 2;
        this.birthDay = 12;
        this.gender = "male";
        this.usualHand = "right";
        this.bodyFat = 0f;
        this.bodyWater = 0f;
        this.iconId = "";
        this.iconUrl = "";
        this.userSettingState = -1;
        this.unit = 0;
        this.info2 = 0;
        this.info3 = "";
        this.info4 = "";
    }

    /**
     * Package-private, so outside this package a profile is rebuilt from a Parcel only through
     * CREATOR. The reads follow writeToParcel exactly.
     */
    CloudUserProfile(Parcel in){
        this.id = in.readLong();
        this.userId = in.readString();
        this.userName = in.readString();
        this.heightCm = in.readInt();
        this.weightKg = in.readFloat();
        this.birthYear = in.readInt();
        this.birthMonth = in.readInt();
        this.birthDay = in.readInt();
        this.gender = in.readString();
        this.usualHand = in.readString();
        this.iconId = in.readString();
        this.iconUrl = in.readString();
        this.userSettingState = in.readInt();
        this.unit = in.readInt();
        this.info2 = in.readInt();
        this.info3 = in.readString();
        this.info4 = in.readString();
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }


    public int getHeightCm() {
        return heightCm;
    }

    public void setHeightCm(int heightCm) {
        this.heightCm = heightCm;
    }

    public float getWeightKg() {
        return weightKg;
    }

    public void setWeightKg(float weightKg) {
        this.weightKg = weightKg;
    }

    public int getBirthYear() {
        return birthYear;
    }

    public void setBirthYear(int birthYear) {
        this.birthYear = birthYear;
    }

    public int getBirthMonth() {
        return birthMonth;
    }

    public void setBirthMonth(int birthMonth) {
        this.birthMonth = birthMonth;
    }

    public int getBirthDay() {
        return birthDay;
    }

    public void setBirthDay(int birthDay) {
        this.birthDay = birthDay;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }


    public String getIconId() {
        return iconId;
    }

    public void setIconId(String iconId) {
        this.iconId = iconId;
    }

    /**
     * userSettingState has no getter; its value leaves the object only through writeToParcel.
     */
    public void setUserSettingState(int userSettingState) {
        this.userSettingState = userSettingState;
    }

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    /**
     * Declared after the methods, which Java allows. Both constructors assign all three, and
     * writeToParcel sends info2 as an int and the other two as strings.
     */
    private int info2;

    private String info3;

    private String info4;

}
