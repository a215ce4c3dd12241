/*
 * Typed DataStore for DeviceEntity; the factory hands out its repository as this type.
 */
package com.cyrero.smartings.data.store;

import com.cyrero.smartings.data.entity.DeviceEntity;

public interface DeviceStore extends DataStore<DeviceEntity> {

}
