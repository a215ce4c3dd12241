/*
 * Reads workout info through WorkoutNetApi. getWorkout passes the conditions to getWorkoutinfo and
 * returns the WorkoutInfo observable unchanged and uncached. Generic list, item and write calls
 * are inherited from EntityRepository, which uses the same API object.
 */
package com.cyrero.smartings.data.repository.impl;

import com.cyrero.smartings.data.cache.DataSource;
import com.cyrero.smartings.data.entity.WorkoutEntity;
import com.cyrero.smartings.data.net.WorkoutNetApi;
import com.cyrero.smartings.data.repository.EntityRepository;
import com.cyrero.smartings.data.store.WorkoutStore;
import com.cyrero.smartings.data.uiEntity.WorkoutInfo;

/**
 * {@link WorkoutStore} implementation.
 */
public class WorkoutRepository extends EntityRepository<WorkoutEntity>
        implements WorkoutStore {

  private final WorkoutNetApi api;

  public WorkoutRepository(WorkoutNetApi api, DataSource<WorkoutEntity> cache) {

    super(api, cache);
    this.api = api;
  }

  @Override public rx.Observable<WorkoutInfo> getWorkout(WorkoutEntity conditions) {

    return this.api.getWorkoutinfo(conditions);
  }

}
