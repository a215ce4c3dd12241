/*
 * Carries the settings of one watch as plain fields: mostly on/off switches, a few numbers and two
 * arrays of time periods. Each field has one getter and one setter that store and return the value
 * as given. Nothing ties a switch to its matching number or periods, and nothing checks a range.
 */
package com.cyrero.smartings.data.uiEntity;

import com.cyrero.smartings.data.entity.tmp.PeriodsTimeEntity;

/**
 * The settings of one watch; the same fields as DeviceSettingsEntity.
 */
public class DeviceSettings extends BaseUiEntity {

	/**
	 * device_id is the only String field, so besides the two arrays it alone starts as null.
	 */
	private String device_id;
	/**
	 * anti_loss and anti_loss_length are stored apart: turning the switch off leaves the length as
	 * it was, so the length reads back unchanged if the switch is turned on again.
	 */
	private boolean anti_loss;
	private int anti_loss_length;
	private boolean not_disturb;
	/**
	 * not_disturb_time and inactivity_time start as null; the setter stores the array it is given
	 * and the getter hands back that same array, so writing an element through either reference
	 * changes these settings too.
	 */
	private PeriodsTimeEntity[] not_disturb_time;
	private boolean inactivity;
	/**
	 * inactivity_frequency is a plain int kept next to the inactivity switch and its periods; like
	 * the other numbers it starts at zero and is not checked against any range.
	 */
	private int inactivity_frequency;
	private PeriodsTimeEntity[] inactivity_time;
	/**
	 * Every boolean from here on starts as false, so a setting that was never set reads as
	 * switched off.
	 */
	private boolean watchScreenWakeUp;
	private boolean alarm;
	private boolean incomingCall;
	private boolean nfc;
	private boolean calender;
	private boolean musicControl;
	private boolean cameraControl;
	private boolean videoControl;
	private boolean notification;
	private boolean syncData;
	private boolean syncDataWifiOnly;
	/**
	 * temperatureUnit is an int code stored as given; no constant or check here defines its
	 * allowed values.
	 */
	private int temperatureUnit;
	/**
	 * flipToMute and its Calls and Calender variants are separate fields, so setting the general
	 * switch does not change the other two.
	 */
	private boolean flipToMute;
	private boolean flipToMuteCalls;
	private boolean flipToMuteCalender;
	private boolean dailyGoalReminder;
	/**
	 * The four comunication fields are independent switches with no link to notification or
	 * incomingCall above.
	 */
	private boolean comunicationNotifyOnWatch;
	private boolean comunicationIncomingCalls;
	private boolean comunicationMsessages;
	private boolean comunicationNotifyFromVIPS;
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

	public PeriodsTimeEntity[] getNot_disturb_time() {
		return not_disturb_time;
	}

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

	public void setMusicControl(boolean musicControl) {
		this.musicControl = musicControl;
	}

	public boolean isCameraControl() {
		return cameraControl;
	}

	public void setCameraControl(boolean cameraControl) {
		this.cameraControl = cameraControl;
	}

	public boolean isVideoControl() {
		return videoControl;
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
}
