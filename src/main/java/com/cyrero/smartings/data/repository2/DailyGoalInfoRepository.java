package com.cyrero.smartings.data.repository2;

import com.cyrero.smartings.data.entity.DailyGoalInfoEntity;
import com.cyrero.smartings.data.uiEntity.DailyGoalInfo;

/**
 * DailyGoalInfo repository; saveDailyGoalInfo adds a single-item save to the base operations.
 */
public interface DailyGoalInfoRepository extends BaseRepository<DailyGoalInfoEntity> {
    rx.Observable<DailyGoalInfo> saveDailyGoalInfo(DailyGoalInfoEntity entity);
}
