/*
 * Adds getDeviceSettings, which looks settings up by a plain device id string rather than by an
 * entity.
 */
package com.cyrero.smartings.data.repository2;

import com.cyrero.smartings.data.entity.DeviceSettingsEntity;
import com.cyrero.smartings.data.uiEntity.DeviceSettings;

public interface DeviceSettingsRepository extends BaseRepository<DeviceSettingsEntity> {
    rx.Observable<DeviceSettings> getDeviceSettings(String deviceId);
}
