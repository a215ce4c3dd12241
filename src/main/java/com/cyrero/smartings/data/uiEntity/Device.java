/*
 * Gathers what is shown about one watch: identity and address strings, an active flag, four
 * attached detail objects and a current location. Each field is written by its own setter except
 * address and location_time, which change only through setCurrentLocation together with the
 * coordinates. No method here derives one field from another.
 */
package com.cyrero.smartings.data.uiEntity;

import java.util.List;

/**
 * A watch bound to the account: the fields of DeviceEntity, under the same names, plus the
 * details loaded for it (agenda, fences, location, settings) and its current location.
 */
public class Device extends BaseUiEntity {

	private String device_id;
	private String name;
	private String profile;
	private String phone;
	private String bluetooth_address;
	private String mac_address;
	private String device_model;
	private boolean active;
	/**
	 * The two lists, lbs and deviceSettings start as null and stay so until their setters run; the
	 * getters return the stored objects themselves, so changes made through them show in this
	 * Device.
	 */
	private List<Agenda> agendaList;
	private List<Fence> fenceList;
	private Lbs lbs;
	private DeviceSettings deviceSettings;
	/**
	 * The location fields start at zero and null, so a Device that never received a location reads
	 * latitude 0 and longitude 0 rather than an absent value.
	 */
	private float latitude;
	private float longitude;
	private String address;
	private long location_time;

	public String getDevice_id() {
		return device_id;
	}

	public void setDevice_id(String device_id) {
		this.device_id = device_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getProfile() {
		return profile;
	}

	public void setProfile(String profile) {
		this.profile = profile;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getBluetooth_address() {
		return bluetooth_address;
	}

	public void setBluetooth_address(String bluetooth_address) {
		this.bluetooth_address = bluetooth_address;
	}

	public String getMac_address() {
		return mac_address;
	}

	public void setMac_address(String mac_address) {
		this.mac_address = mac_address;
	}

	public String getDevice_model() {
		return device_model;
	}

	public void setDevice_model(String device_model) {
		this.device_model = device_model;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public List<Agenda> getAgendaList() {
		return agendaList;
	}

	public void setAgendaList(List<Agenda> agendaList) {
		this.agendaList = agendaList;
	}

	public List<Fence> getFenceList() {
		return fenceList;
	}

	public void setFenceList(List<Fence> fenceList) {
		this.fenceList = fenceList;
	}

	public Lbs getLbs() {
		return lbs;
	}

	public void setLbs(Lbs lbs) {
		this.lbs = lbs;
	}

	public DeviceSettings getDeviceSettings() {
		return deviceSettings;
	}

	public void setDeviceSettings(DeviceSettings deviceSettings) {
		this.deviceSettings = deviceSettings;
	}

	public float getLatitude() {
		return latitude;
	}

	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}

	public float getLongitude() {
		return longitude;
	}

	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}

	public String getAddress() {
		return address;
	}

	/**
	 * Sets the current location at once: latitude, longitude, its address and the time it was
	 * taken (ms).
	 */
	public void setCurrentLocation(float latitude, float longitude, String address, long location_time) {
		// All four values are replaced on every call, so a caller that has only new coordinates
		// must still pass the address and time it wants kept.
		this.latitude = latitude;
		this.longitude = longitude;
		this.address = address;
		this.location_time = location_time;
	}
}
