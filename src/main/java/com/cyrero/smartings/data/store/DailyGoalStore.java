package com.cyrero.smartings.data.store;

import com.cyrero.smartings.data.entity.DailyGoalInfoEntity;
import com.cyrero.smartings.data.uiEntity.DailyGoalInfo;

import rx.Observable;

/**
 * DailyGoalInfoEntity store that adds a save returning the UI-level DailyGoalInfo.
 */
public interface DailyGoalStore extends DataStore<DailyGoalInfoEntity> {
    Observable<DailyGoalInfo> saveDailyGoal( DailyGoalInfoEntity dailyGoalInfoEntity);
}
