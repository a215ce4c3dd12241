/*
 * Extends the generic network API for DailyGoalInfoEntity with one call that sets a daily goal and
 * yields a DailyGoalInfo.
 */
package com.cyrero.smartings.data.net;

import com.cyrero.smartings.data.entity.DailyGoalInfoEntity;
import com.cyrero.smartings.data.uiEntity.DailyGoalInfo;

import rx.Observable;

public interface DailyGoalService extends BaseEntityNetApi<DailyGoalInfoEntity> {

    Observable<DailyGoalInfo> SetDailyGoal(DailyGoalInfoEntity dailyGoalEntity);

}
