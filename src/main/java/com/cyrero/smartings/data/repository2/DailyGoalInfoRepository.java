package com.cyrero.smartings.data.repository2;

import com.cyrero.smartings.data.entity.DailyGoalInfoEntity;
import com.cyrero.smartings.data.uiEntity.DailyGoalInfo;

/**
 * DailyGoalInfo repository; getDailyGoalInfo adds a single-item query to the base operations.
 */
public interface DailyGoalInfoRepository extends BaseRepository<DailyGoalInfoEntity> {
    rx.Observable<DailyGoalInfo> getDailyGoalInfo(DailyGoalInfoEntity entity);
}
