/*
 * Only the generic BaseRepository operations, keyed by TodayInfoEntity.
 */
package com.cyrero.smartings.data.repository2;

import com.cyrero.smartings.data.entity.TodayInfoEntity;

public interface TodayInfoRepository extends BaseRepository<TodayInfoEntity> {
}
