/*
 * Binds the generic network API to DeviceEntity and adds no calls of its own.
 */
package com.cyrero.smartings.data.net;

import com.cyrero.smartings.data.entity.DeviceEntity;

public interface DeviceService extends BaseEntityNetApi<DeviceEntity> {

}
