/*
 * A device contract with only the generic BaseRepository operations for DeviceEntity.
 */
package com.cyrero.smartings.data.repository2;

import com.cyrero.smartings.data.entity.DeviceEntity;

public interface DeviceRepository extends BaseRepository<DeviceEntity> {
}
