/*
 * Adds getHealthInfo, which emits the UI-level HealthInfo for a HealthInfoEntity request.
 */
package com.cyrero.smartings.data.repository2;

import com.cyrero.smartings.data.entity.HealthInfoEntity;
import com.cyrero.smartings.data.uiEntity.HealthInfo;

public interface HealthInfoRepository extends BaseRepository<HealthInfoEntity> {
    rx.Observable<HealthInfo> getHealthInfo(HealthInfoEntity entity);
}
