package com.cyrero.smartings.data.store;

import com.cyrero.smartings.data.entity.DeviceSettingsEntity;
import com.cyrero.smartings.data.uiEntity.DeviceSettings;

import rx.Observable;

/**
 * DeviceSettingsEntity store. Unlike the other stores, its lookup takes a device id string instead of an
 * entity.
 */
public interface DeviceSettingsStore extends DataStore<DeviceSettingsEntity> {
    Observable<DeviceSettings> getDeviceSettings(String deviceId);
}
