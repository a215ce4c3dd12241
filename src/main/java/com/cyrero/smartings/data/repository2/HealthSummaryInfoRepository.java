package com.cyrero.smartings.data.repository2;

import com.cyrero.smartings.data.entity.HealthSummaryInfoEntity;
import com.cyrero.smartings.data.uiEntity.HealthSummaryInfo;

/**
 * Health summary repository; its getHealthSummaryInfo returns the UI-level HealthSummaryInfo.
 */
public interface HealthSummaryInfoRepository extends BaseRepository<HealthSummaryInfoEntity> {
    rx.Observable<HealthSummaryInfo> getHealthSummaryInfo(HealthSummaryInfoEntity entity);
}
