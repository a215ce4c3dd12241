/*
 * Reads health info through HeartRateService. getHealthInfo passes the conditions to getHeartInfo
 * and returns the HealthInfo observable unchanged and uncached. The generic entity operations are
 * inherited and use the same service as their network source.
 */
package com.cyrero.smartings.data.repository.impl;

import com.cyrero.smartings.data.cache.DataSource;
import com.cyrero.smartings.data.entity.HealthInfoEntity;
import com.cyrero.smartings.data.net.HeartRateService;
import com.cyrero.smartings.data.repository.EntityRepository;
import com.cyrero.smartings.data.store.HealthInfoStore;
import com.cyrero.smartings.data.uiEntity.HealthInfo;

/**
 * {@link HealthInfoStore} implementation.
 */
public class HealthInfoRepository extends EntityRepository<HealthInfoEntity>
        implements HealthInfoStore {

  private HeartRateService api;


  public HealthInfoRepository(HeartRateService api, DataSource<HealthInfoEntity> cache) {
    super(api, cache);
    this.api = api;
  }

  @Override
  public rx.Observable<HealthInfo> getHealthInfo(HealthInfoEntity conditions) {
    return api.getHeartInfo(conditions);
  }

}
