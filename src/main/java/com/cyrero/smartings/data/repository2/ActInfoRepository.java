/*
 * Adds getActInfo to the generic operations, emitting a UI-level ActInfo for an ActInfoEntity.
 */
package com.cyrero.smartings.data.repository2;

import com.cyrero.smartings.data.entity.ActInfoEntity;
import com.cyrero.smartings.data.uiEntity.ActInfo;

public interface ActInfoRepository extends BaseRepository<ActInfoEntity> {
    rx.Observable<ActInfo> getActInfo(ActInfoEntity entity);
}
