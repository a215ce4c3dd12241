/*
 * Cache-only device settings store: getDeviceSettings builds a key entity holding just the device
 * id and loads a DeviceSettings for it from the cache.
 */
package com.cyrero.smartings.data.repository.impl.cache;

import com.cyrero.smartings.data.cache.DataSource;
import com.cyrero.smartings.data.entity.DeviceSettingsEntity;
import com.cyrero.smartings.data.repository.CacheOnlyRepository;
import com.cyrero.smartings.data.store.DeviceSettingsStore;
import com.cyrero.smartings.data.uiEntity.DeviceSettings;

import rx.Observable;

public class DeviceSettingsRepository extends CacheOnlyRepository<DeviceSettingsEntity> implements DeviceSettingsStore {

    public DeviceSettingsRepository(DataSource<DeviceSettingsEntity> cache) {
        super(cache);
    }

    @Override
    public Observable<DeviceSettings> getDeviceSettings(String deviceId) {
        // A fresh entity with only device_id set serves as the lookup key; its other fields keep
        // their defaults.
        DeviceSettingsEntity entity = new DeviceSettingsEntity();
        entity.setDevice_id(deviceId);
        return cache.load(entity, DeviceSettings.class);
    }

}
