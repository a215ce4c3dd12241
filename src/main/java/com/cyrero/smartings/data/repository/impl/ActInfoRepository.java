/*
 * Adds one read of activity info on top of the generic entity repository. getActInfo forwards the
 * conditions to the service's getDashboardData and returns that observable as is, without caching.
 * The api field is the same service that was given to the superclass.
 */
package com.cyrero.smartings.data.repository.impl;

import com.cyrero.smartings.data.cache.DataSource;
import com.cyrero.smartings.data.entity.ActInfoEntity;
import com.cyrero.smartings.data.net.ActInfoService;
import com.cyrero.smartings.data.repository.EntityRepository;
import com.cyrero.smartings.data.store.ActInfoStore;
import com.cyrero.smartings.data.uiEntity.ActInfo;

/**
 * {@link ActInfoStore} implementation.
 */
public class ActInfoRepository extends EntityRepository<ActInfoEntity>
    implements ActInfoStore {

  private final ActInfoService api;

  public ActInfoRepository(ActInfoService api, DataSource<ActInfoEntity> cache) {

    super(api, cache);
    this.api = api;
  }

  @Override public rx.Observable<ActInfo> getActInfo(ActInfoEntity conditions) {

    return this.api.getDashboardData(conditions);
  }
}
