package com.cyrero.smartings.data.net;

import com.cyrero.smartings.data.entity.DailyGoalInfoEntity;
import com.cyrero.smartings.data.uiEntity.DailyGoalInfo;

import rx.a_2;

/**
 * Adds SetDailyGoal to the BaseEntityNetApi methods typed to DailyGoalInfoEntity.
 */
public interface DailyGoalService extends BaseEntityNetApi<DailyGoalInfoEntity> {

    a_2<DailyGoalInfo> SetDailyGoal(DailyGoalInfoEntity dailyGoalApi);

}
