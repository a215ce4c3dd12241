/*
 * Reads a health summary through HealthSummaryService. getHealthSummaryInfo forwards the
 * conditions to getHealthSummary and returns the HealthSummaryInfo observable without writing it
 * to the cache. All generic entity operations are inherited from EntityRepository, which uses the
 * same service object as its network source.
 */
package com.cyrero.smartings.data.repository.impl;

import com.cyrero.smartings.data.cache.DataSource;
import com.cyrero.smartings.data.entity.HealthSummaryInfoEntity;
import com.cyrero.smartings.data.net.HealthSummaryService;
import com.cyrero.smartings.data.repository.EntityRepository;
import com.cyrero.smartings.data.store.HealthSummaryInfoStore;
import com.cyrero.smartings.data.uiEntity.HealthSummaryInfo;

/**
 * {@link HealthSummaryInfoStore} implementation.
 */
public class HealthSummaryInfoRepository extends EntityRepository<HealthSummaryInfoEntity>
        implements HealthSummaryInfoStore{

  private HealthSummaryService api;
  public HealthSummaryInfoRepository(HealthSummaryService api, DataSource<HealthSummaryInfoEntity> cache) {
    super(api, cache);
    this.api = api;
  }

  @Override
  public rx.Observable<HealthSummaryInfo> getHealthSummaryInfo(HealthSummaryInfoEntity conditions) {
    return api.getHealthSummary(conditions);
  }
}
