/*
 * An LBS contract with only the generic BaseRepository operations for LbsEntity.
 */
package com.cyrero.smartings.data.repository2;

import com.cyrero.smartings.data.entity.LbsEntity;

public interface LbsRepository extends BaseRepository<LbsEntity> {
}
