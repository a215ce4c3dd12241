/*
 * Plain mutable holder for one user's profile: name, age, body measurements, birth date, gender,
 * step length, unit choice, avatar path, update time and sync flag.
 */
package com.cyrero.movetime.wifiwatch.smartband2.model;

public class UserProfile {
    public String name;
    public int age;
    public int height;
    public float weight;
    public Gender gender;
    public int birthYear;
    public int birthMonth;
    public int birthDay;
    public int stepLength;
    /** 0 metric, 1 british, as the profile preferences store it. */
    public int unit;
    public long updateTime;
    public String avatarPath;
    public boolean synced;
}
