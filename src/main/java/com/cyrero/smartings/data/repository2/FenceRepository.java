/*
 * A fence contract with only the generic BaseRepository operations for FenceEntity.
 */
package com.cyrero.smartings.data.repository2;

import com.cyrero.smartings.data.entity.FenceEntity;

public interface FenceRepository extends BaseRepository<FenceEntity> {
}
