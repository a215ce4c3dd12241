/*
 * Fetches a device timeline through TimeLineNetApi. getTimeLine forwards the conditions to
 * getDeviceTimeLine and returns the TimeLine observable without caching. Generic list, item and
 * write calls are inherited from EntityRepository and use the same API object.
 */
package com.cyrero.smartings.data.repository.impl;

import com.cyrero.smartings.data.cache.DataSource;
import com.cyrero.smartings.data.entity.TimeLineEntity;
import com.cyrero.smartings.data.net.TimeLineNetApi;
import com.cyrero.smartings.data.repository.EntityRepository;
import com.cyrero.smartings.data.store.TimeLineStore;
import com.cyrero.smartings.data.uiEntity.TimeLine;

/**
 * {@link TimeLineStore} implementation.
 */
public class TimeLineRepository extends EntityRepository<TimeLineEntity>
        implements TimeLineStore {

  private final TimeLineNetApi api;

  public TimeLineRepository(TimeLineNetApi api, DataSource<TimeLineEntity> cache) {

    super(api, cache);
    this.api = api;
  }

  @Override public rx.Observable<TimeLine> getTimeLine(TimeLineEntity conditions){

    return api.getDeviceTimeLine(conditions);
  }
}
