/*
 * Binds the generic network-plus-cache repository to DeviceEntity, so all of its operations come
 * from EntityRepository. The api field keeps the DeviceService passed to the superclass under its
 * own type.
 */
package com.cyrero.smartings.data.repository.impl;

import com.cyrero.smartings.data.cache.DataSource;
import com.cyrero.smartings.data.entity.DeviceEntity;
import com.cyrero.smartings.data.net.DeviceService;
import com.cyrero.smartings.data.repository.EntityRepository;
import com.cyrero.smartings.data.store.DeviceStore;

/**
 * {@link DeviceStore} implementation.
 */
public class DeviceRepository extends EntityRepository<DeviceEntity>
    implements DeviceStore {

  private DeviceService api;

  public DeviceRepository(DeviceService api, DataSource<DeviceEntity> cache) {

    super(api, cache);
    this.api = api;
  }
}
