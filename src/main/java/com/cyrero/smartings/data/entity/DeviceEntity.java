/*
 * Maps one watch record to and from JSON by @SerializedName. It keys the record by device id for
 * the cache file and the item path, and the accessors only store and return.
 */
package com.cyrero.smartings.data.entity;

import com.google.gson.annotations.SerializedName;

/**
 * A watch bound to the account. The list path takes no argument; the item path takes the
 * device id.
 */
public class DeviceEntity extends BaseEntity {

    @SerializedName("device_id")
    private String device_id;
    @SerializedName("name")
    private String name;
    @SerializedName("profile")
    private String profile;
    @SerializedName("phone")
    private String phone;
    /**
     * Both addresses are kept as the strings given. Nothing here checks their format or that they
     * differ.
     */
    @SerializedName("bluetooth_address")
    private String bluetooth_address;
    @SerializedName("mac_address")
    private String mac_address;
    @SerializedName("device_model")
    private String device_model;
    /**
     * A reply without active leaves false, the primitive default.
     */
    @SerializedName("active")
    private boolean active;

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

    @Override
    public String getEntityId() {
        // A null device id gives the file DeviceEntity_null, so the id has to be set before the
        // entity is used as a key.
        return device_id;
    }

    @Override
    public String getEntityDefaultFileName() {
        // The class name is the file prefix, so renaming the class leaves earlier cache files
        // under the old name.
        return DeviceEntity.class.getSimpleName();
    }

    @Override
    public String GetListTURL() {
        // There is no placeholder, so the list is requested without an argument, while GetTURL
        // needs a value for {$1}.
        return "device";
    }

    @Override
    public String GetTURL() {
        return "device/{$1}";
    }
}
