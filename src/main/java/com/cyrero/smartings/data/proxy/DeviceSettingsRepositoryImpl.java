/*
 * Reads device settings for a device id from the disk store. The blank DeviceSettingsEntity only
 * selects the store, and the id is passed separately. No scheduler is added, so the disk read runs
 * on the subscribing thread.
 */
package com.cyrero.smartings.data.proxy;

import android.content.Context;

import com.cyrero.smartings.data.entity.DeviceSettingsEntity;
import com.cyrero.smartings.data.repository2.DeviceSettingsRepository;
import com.cyrero.smartings.data.store.DeviceSettingsStore;
import com.cyrero.smartings.data.uiEntity.DeviceSettings;

public class DeviceSettingsRepositoryImpl extends BaseRepositoryImpl<DeviceSettingsEntity> implements DeviceSettingsRepository {
    public DeviceSettingsRepositoryImpl(Context context) {
        super(context);
    }

    @Override
    public rx.Observable<DeviceSettings> getDeviceSettings(String deviceId) {
        DeviceSettingsEntity entity = new DeviceSettingsEntity();
        DeviceSettingsStore deviceSettingsStore = (DeviceSettingsStore) dataStoreFactory.createDiskDataStore(entity);
        return deviceSettingsStore.getDeviceSettings(deviceId);
    }
}
