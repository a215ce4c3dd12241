/*
 * Holds one snapshot of the watch's personal settings as public fields, mostly 0/1 ints, plus two
 * block-mode time strings. PersonalConfigUtil.buildPersonalConfig creates an instance and fills
 * it. It uses the setters, which only assign, and writes directly to alarm, sedentaryValue,
 * wristRaise, wearDetect and autoSleep, which have no setters. toString turns part of the state
 * into one comma-separated line for logging.
 */
package com.cyrero.movetime.wifiwatch.smartband2.cloud.config;

public class PersonalConfig {
    public int incomingCall;
    public int alarm;
    public int antiLoss;
    /**
     * This is a coded option, not the raw byte: the builder maps stored byte 0 to 0, 9 to 1, 18 to
     * 2 and any other value to 1.
     */
    public int antiLossOptionValue;
    public int blockMode;
    /**
     * The block-mode times are kept as the strings BlockTimeStore returns, with no parsing or
     * format check in this class.
     */
    public String blockModeStartTime;
    public String blockModeEndTime;
    public int sedentary;
    /**
     * Unlike sedentary, which is a 0/1 flag, this holds the whole packed int from the
     * inactivity-reminder setting, switch byte included.
     */
    public int sedentaryValue;
    /**
     * The start and end times are plain ints copied from the inactivity-reminder time setting.
     */
    public int sedentaryStartTime;
    public int sedentaryEndTime;
    public int nfc;
    public int calender;
    /**
     * wristRaise, wearDetect and autoSleep have no setters, so callers assign them directly.
     */
    public int wristRaise;
    public int wearDetect;
    public int autoSleep;
    public int notification;
    public int syncData;
    public int syncDataWifiOnly;
    /**
     * Holds only byte 0 of the screen-sensitivity setting, not the whole int.
     */
    public int watchScreenWakeUp;
    public int temperatureUnit;
    public int flipToMute;
    public int flipToMuteCalls;
    public int flipToMuteCalender;
    public int dailyGoalReminder;

    /**
     * These are communication flags; the builder sets comunicationIncomingCalls from the same
     * switch as incomingCall, so the two match after a build.
     */
    public int comunicationNotifyOnWatch;
    public int comunicationIncomingCalls;
    public int comunicationMsessages;
    public int comunicationNotifyFromVIPS;
    public int comunicationVibrate;

    public void setIncomingCall(int incomingCall) {
        this.incomingCall = incomingCall;
    }

    public void setAntiLoss(int antiLoss) {
        this.antiLoss = antiLoss;
    }

    public void setAntiLossOptionValue(int antiLossOptionValue) {
        this.antiLossOptionValue = antiLossOptionValue;
    }

    public void setBlockMode(int blockMode) {
        this.blockMode = blockMode;
    }

    public void setSedentary(int sedentary) {
        this.sedentary = sedentary;
    }

    public void setBlockModeStartTime(String blockModeStartTime) {
        this.blockModeStartTime = blockModeStartTime;
    }

    public void setBlockModeEndTime(String blockModeEndTime) {
        this.blockModeEndTime = blockModeEndTime;
    }

    public void setNfc(int nfc) {
        this.nfc = nfc;
    }

    public void setCalender(int calender) {
        this.calender = calender;
    }

    public void setSedentaryStartTime(int sedentaryStartTime) {
        this.sedentaryStartTime = sedentaryStartTime;
    }

    public void setSedentaryEndTime(int sedentaryEndTime) {
        this.sedentaryEndTime = sedentaryEndTime;
    }

    public void setSyncData(int syncData) {
        this.syncData = syncData;
    }

    public void setSyncDataWifiOnly(int syncDataWifiOnly) {
        this.syncDataWifiOnly = syncDataWifiOnly;
    }

    public void setWatchScreenWakeUp(int watchScreenWakeUp) {
        this.watchScreenWakeUp = watchScreenWakeUp;
    }

    public void setTemperatureUnit(int temperatureUnit) {
        this.temperatureUnit = temperatureUnit;
    }

    public void setFlipToMute(int flipToMute) {
        this.flipToMute = flipToMute;
    }

    public void setFlipToMuteCalls(int flipToMuteCalls) {
        this.flipToMuteCalls = flipToMuteCalls;
    }

    public void setFlipToMuteCalender(int flipToMuteCalender) {
        this.flipToMuteCalender = flipToMuteCalender;
    }

    public void setNotification(int notification) {
        this.notification = notification;
    }

    public void setDailyGoalReminder(int dailyGoalReminder) {
        this.dailyGoalReminder = dailyGoalReminder;
    }

    public void setComunicationNotifyOnWatch(int comunicationNotifyOnWatch) {
        this.comunicationNotifyOnWatch = comunicationNotifyOnWatch;
    }

    public void setComunicationIncomingCalls(int comunicationIncomingCalls) {
        this.comunicationIncomingCalls = comunicationIncomingCalls;
    }

    public void setComunicationMsessages(int comunicationMsessages) {
        this.comunicationMsessages = comunicationMsessages;
    }

    public void setComunicationNotifyFromVIPS(int comunicationNotifyFromVIPS) {
        this.comunicationNotifyFromVIPS = comunicationNotifyFromVIPS;
    }

    public void setComunicationVibrate(int comunicationVibrate) {
        this.comunicationVibrate = comunicationVibrate;
    }

    @Override
    public String toString() {
        // Builds the log line by concatenation, and null block-mode strings print as "null". It
        // leaves out sedentaryValue, wristRaise, wearDetect, autoSleep and comunicationVibrate. It
        // labels sedentaryEndTime as sedentaryEndTIme, so log searches must use that spelling.
        return "incomingCall = " + incomingCall +
                ", alarm = " + alarm +
                ", antiLoss = " + antiLoss +
                ", antiLossOptionValue = " + antiLossOptionValue +
                ", blockMode = " + blockMode +
                ", blockModeStartTime = " + blockModeStartTime +

                ", blockModeEndTime = " + blockModeEndTime +
                ", sedentary = " + sedentary +
                ", sedentaryStartTime = " + sedentaryStartTime +
                ", sedentaryEndTIme = " + sedentaryEndTime +
                ", nfc = " + nfc +
                ", calender = " + calender +

                ", notification = " + notification +
                ", syncData = " + syncData +
                ", syncDataWifiOnly = " + syncDataWifiOnly +
                ", watchScreenWakeUp = " + watchScreenWakeUp +
                ", temperatureUnit = " + temperatureUnit +
                ", flipToMute = " + flipToMute +
                ", flipToMuteCalls = " + flipToMuteCalls +
                ", flipToMuteCalender = " + flipToMuteCalender +
                ", dailyGoalReminder = " + dailyGoalReminder +
                ", comunicationNotifyOnWatch = " + comunicationNotifyOnWatch +
                ", comunicationIncomingCalls = " + comunicationIncomingCalls +
                ", comunicationMsessages = " + comunicationMsessages +
                ", comunicationNotifyFromVIPS = " + comunicationNotifyFromVIPS;
    }
}
