/*
 * Binds the generic network-plus-cache repository to DeviceSettingsEntity. Its generic reads and
 * writes therefore go to netApi, and single-item fetches are written through to the cache.
 * getDeviceSettings takes a device id string rather than a conditions entity.
 */
package com.cyrero.smartings.data.repository.impl;

import com.cyrero.smartings.data.cache.DataSource;
import com.cyrero.smartings.data.entity.DeviceSettingsEntity;
import com.cyrero.smartings.data.net.BaseEntityNetApi;
import com.cyrero.smartings.data.repository.EntityRepository;
import com.cyrero.smartings.data.store.DeviceSettingsStore;
import com.cyrero.smartings.data.uiEntity.DeviceSettings;

/**
 * {@link DeviceSettingsStore} implementation.
 */
public class DeviceSettingsRepository extends EntityRepository<DeviceSettingsEntity>
    implements DeviceSettingsStore {

  public DeviceSettingsRepository(BaseEntityNetApi<DeviceSettingsEntity> netApi,
      DataSource<DeviceSettingsEntity> cache) {
    super(netApi, cache);
  }
  @Override public rx.Observable<DeviceSettings> getDeviceSettings(String deviceId) {
    return null;
  }
}
