/*
 * Saves a daily goal through DailyGoalService. saveDailyGoal forwards the conditions to
 * SetDailyGoal and returns the DailyGoalInfo it emits, without writing to the local cache. Generic
 * list, item and write operations are inherited from EntityRepository and use the same service.
 */
package com.cyrero.smartings.data.repository.impl;

import com.cyrero.smartings.data.cache.DataSource;
import com.cyrero.smartings.data.entity.DailyGoalInfoEntity;
import com.cyrero.smartings.data.net.DailyGoalService;
import com.cyrero.smartings.data.repository.EntityRepository;
import com.cyrero.smartings.data.store.DailyGoalStore;
import com.cyrero.smartings.data.uiEntity.DailyGoalInfo;

/**
 * {@link DailyGoalStore} implementation.
 */
public class DailyGoalInfoRepository extends EntityRepository<DailyGoalInfoEntity>
    implements DailyGoalStore {

  private final DailyGoalService api;

  public DailyGoalInfoRepository(DailyGoalService api, DataSource<DailyGoalInfoEntity> cache) {

    super(api, cache);
    this.api = api;
  }

  @Override public rx.Observable<DailyGoalInfo> saveDailyGoal(DailyGoalInfoEntity conditions) {

    return this.api.SetDailyGoal(conditions);
  }
}
