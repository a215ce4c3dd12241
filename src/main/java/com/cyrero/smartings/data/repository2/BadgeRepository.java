/*
 * A badge contract with only the generic BaseRepository operations for BadgeEntity.
 */
package com.cyrero.smartings.data.repository2;

import com.cyrero.smartings.data.entity.BadgeEntity;

public interface BadgeRepository extends BaseRepository<BadgeEntity> {
}
