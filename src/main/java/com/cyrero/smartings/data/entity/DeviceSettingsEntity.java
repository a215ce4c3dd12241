/*
 * Holds every setting of one watch as a flat Gson bean: flags as booleans, counts and a unit as
 * ints, and two time-period lists as PeriodsTimeEntity arrays. The accessors only store and
 * return, and the base-class hooks key the whole object by device id. Master switches and their
 * detail values are separate fields. No setter turns a feature on when its detail is set, or
 * clears the detail when the feature is turned off.
 */
package com.cyrero.smartings.data.entity;

import com.cyrero.smartings.data.entity.tmp.PeriodsTimeEntity;
import com.google.gson.annotations.SerializedName;

/**
 * The settings of one watch, keyed by device id.
 */
public class DeviceSettingsEntity extends BaseEntity {

    /**
     * The device id is the only key, so a device id of "7" gives the cache file
     * DeviceSettingsEntity_7, and one object holds all the settings of that watch. When it is kept
     * through LocalDataSource, which writes the whole value, changing a single flag rewrites every
     * field.
     */
    @SerializedName("device_id")
    private String device_id;
    /**
     * anti_loss and anti_loss_length are set separately, and a length stays stored while the flag
     * is off.
     */
    @SerializedName("anti_loss")
    private boolean anti_loss;
    @SerializedName("anti_loss_length")
    private int anti_loss_length;
    /**
     * Turning not_disturb off does not clear not_disturb_time, so the periods stay stored.
     */
    @SerializedName("not_disturb")
    private boolean not_disturb;
    /**
     * A reply without this key leaves the array null, so readers must handle null as well as an
     * empty array.
     */
    @SerializedName("not_disturb_time")
    private PeriodsTimeEntity[] not_disturb_time;
    @SerializedName("inactivity")
    private boolean inactivity;
    /**
     * This is a plain int with no range check here, and it is 0 when the reply leaves it out.
     */
    @SerializedName("inactivity_frequency")
    private int inactivity_frequency;
    @SerializedName("inactivity_time")
    private PeriodsTimeEntity[] inactivity_time;
    /**
     * The annotation string, not the field name, is the JSON key. The camelCase keys from here on,
     * and spellings such as calender and comunicationMsessages, must stay exactly as written,
     * while the Java names can change freely.
     */
    @SerializedName("watchScreenWakeUp")
    private boolean watchScreenWakeUp;
    @SerializedName("alarm")
    private boolean alarm;
    @SerializedName("incomingCall")
    private boolean incomingCall;
    @SerializedName("nfc")
    private boolean nfc;
    @SerializedName("calender")
    private boolean calender;
    @SerializedName("musicControl")
    private boolean musicControl;
    @SerializedName("cameraControl")
    private boolean cameraControl;
    @SerializedName("videoControl")
    private boolean videoControl;
    @SerializedName("notification")
    private boolean notification;
    /**
     * syncDataWifiOnly is kept even when syncData is false.
     */
    @SerializedName("syncData")
    private boolean syncData;
    @SerializedName("syncDataWifiOnly")
    private boolean syncDataWifiOnly;
    /**
     * This int code is not interpreted here, and an absent key leaves 0.
     */
    @SerializedName("temperatureUnit")
    private int temperatureUnit;
    /**
     * The three flip-to-mute flags are independent, so turning flipToMute off leaves the calls and
     * calendar flags as they were.
     */
    @SerializedName("flipToMute")
    private boolean flipToMute;
    @SerializedName("flipToMuteCalls")
    private boolean flipToMuteCalls;
    @SerializedName("flipToMuteCalender")
    private boolean flipToMuteCalender;
    @SerializedName("dailyGoalReminder")
    private boolean dailyGoalReminder;
    /**
     * The same holds for the four comunication flags: each is stored on its own.
     */
    @SerializedName("comunicationNotifyOnWatch")
    private boolean comunicationNotifyOnWatch;
    @SerializedName("comunicationIncomingCalls")
    private boolean comunicationIncomingCalls;
    @SerializedName("comunicationMsessages")
    private boolean comunicationMsessages;
    @SerializedName("comunicationNotifyFromVIPS")
    private boolean comunicationNotifyFromVIPS;
    /**
     * Like every boolean here, this is false when the key is missing, which cannot be told apart
     * from an explicit false.
     */
    @SerializedName("climbing")
    private boolean climbing;

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public boolean isAnti_loss() {
        return anti_loss;
    }

    public void setAnti_loss(boolean anti_loss) {
        this.anti_loss = anti_loss;
    }

    public int getAnti_loss_length() {
        return anti_loss_length;
    }

    public void setAnti_loss_length(int anti_loss_length) {
        this.anti_loss_length = anti_loss_length;
    }

    public boolean isNot_disturb() {
        return not_disturb;
    }

    public void setNot_disturb(boolean not_disturb) {
        this.not_disturb = not_disturb;
    }

    /**
     * Returns the stored array itself, not a copy, so changing its elements changes this entity.
     */
    public PeriodsTimeEntity[] getNot_disturb_time() {
        return not_disturb_time;
    }

    /**
     * Stores the caller's array without copying it, so later changes to that array show up here.
     */
    public void setNot_disturb_time(PeriodsTimeEntity[] not_disturb_time) {
        this.not_disturb_time = not_disturb_time;
    }

    public boolean isInactivity() {
        return inactivity;
    }

    public void setInactivity(boolean inactivity) {
        this.inactivity = inactivity;
    }

    public int getInactivity_frequency() {
        return inactivity_frequency;
    }

    public void setInactivity_frequency(int inactivity_frequency) {
        this.inactivity_frequency = inactivity_frequency;
    }

    /**
     * This works like getNot_disturb_time: the caller gets this entity's own array.
     */
    public PeriodsTimeEntity[] getInactivity_time() {
        return inactivity_time;
    }

    public void setInactivity_time(PeriodsTimeEntity[] inactivity_time) {
        this.inactivity_time = inactivity_time;
    }

    public boolean isWatchScreenWakeUp() {
        return watchScreenWakeUp;
    }

    public void setWatchScreenWakeUp(boolean watchScreenWakeUp) {
        this.watchScreenWakeUp = watchScreenWakeUp;
    }

    public boolean isAlarm() {
        return alarm;
    }

    public void setAlarm(boolean alarm) {
        this.alarm = alarm;
    }

    public boolean isIncomingCall() {
        return incomingCall;
    }

    public void setIncomingCall(boolean incomingCall) {
        this.incomingCall = incomingCall;
    }

    public boolean isNfc() {
        return nfc;
    }

    public void setNfc(boolean nfc) {
        this.nfc = nfc;
    }

    public boolean isCalender() {
        return calender;
    }

    public void setCalender(boolean calender) {
        this.calender = calender;
    }

    public boolean isMusicControl() {
        return musicControl;
    }

    public boolean isCameraControl() {
        return cameraControl;
    }

    public boolean isVideoControl() {
        return videoControl;
    }

    public void setMusicControl(boolean musicControl) {
        this.musicControl = musicControl;
    }

    public void setCameraControl(boolean cameraControl) {
        this.cameraControl = cameraControl;
    }

    public void setVideoControl(boolean videoControl) {
        this.videoControl = videoControl;
    }

    public boolean isNotification() {
        return notification;
    }

    public void setNotification(boolean notification) {
        this.notification = notification;
    }

    public boolean isSyncData() {
        return syncData;
    }

    public void setSyncData(boolean syncData) {
        this.syncData = syncData;
    }

    public boolean isSyncDataWifiOnly() {
        return syncDataWifiOnly;
    }

    public void setSyncDataWifiOnly(boolean syncDataWifiOnly) {
        this.syncDataWifiOnly = syncDataWifiOnly;
    }

    public int getTemperatureUnit() {
        return temperatureUnit;
    }

    public void setTemperatureUnit(int temperatureUnit) {
        this.temperatureUnit = temperatureUnit;
    }

    public boolean isFlipToMute() {
        return flipToMute;
    }

    public void setFlipToMute(boolean flipToMute) {
        this.flipToMute = flipToMute;
    }

    public boolean isFlipToMuteCalls() {
        return flipToMuteCalls;
    }

    public void setFlipToMuteCalls(boolean flipToMuteCalls) {
        this.flipToMuteCalls = flipToMuteCalls;
    }

    public boolean isFlipToMuteCalender() {
        return flipToMuteCalender;
    }

    public void setFlipToMuteCalender(boolean flipToMuteCalender) {
        this.flipToMuteCalender = flipToMuteCalender;
    }

    public boolean isDailyGoalReminder() {
        return dailyGoalReminder;
    }

    public void setDailyGoalReminder(boolean dailyGoalReminder) {
        this.dailyGoalReminder = dailyGoalReminder;
    }

    public boolean isComunicationNotifyOnWatch() {
        return comunicationNotifyOnWatch;
    }

    public void setComunicationNotifyOnWatch(boolean comunicationNotifyOnWatch) {
        this.comunicationNotifyOnWatch = comunicationNotifyOnWatch;
    }

    public boolean isComunicationIncomingCalls() {
        return comunicationIncomingCalls;
    }

    public void setComunicationIncomingCalls(boolean comunicationIncomingCalls) {
        this.comunicationIncomingCalls = comunicationIncomingCalls;
    }

    public boolean isComunicationMsessages() {
        return comunicationMsessages;
    }

    public void setComunicationMsessages(boolean comunicationMsessages) {
        this.comunicationMsessages = comunicationMsessages;
    }

    public boolean isComunicationNotifyFromVIPS() {
        return comunicationNotifyFromVIPS;
    }

    public void setComunicationNotifyFromVIPS(boolean comunicationNotifyFromVIPS) {
        this.comunicationNotifyFromVIPS = comunicationNotifyFromVIPS;
    }

    public boolean isClimbing() {
        return climbing;
    }

    public void setClimbing(boolean climbing) {
        this.climbing = climbing;
    }

    @Override
    public String getEntityId() {
        // The cache file and the paths both follow this value, so settings saved before device_id
        // is set fall under DeviceSettingsEntity_null.
        return device_id;
    }

    @Override
    public String getEntityDefaultFileName() {
        // The class name is the file prefix, so renaming the class leaves earlier cache files
        // under the old name.
        return DeviceSettingsEntity.class.getSimpleName();
    }

    @Override
    public String GetListTURL() {
        // List and item use the same path with one placeholder.
        return "settings/{$1}";
    }

    @Override
    public String GetTURL() {
        return "settings/{$1}";
    }
}
