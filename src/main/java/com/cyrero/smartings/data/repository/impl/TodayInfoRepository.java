/*
 * Serves TodayInfoEntity through the plain RawStore contract, backed entirely by inherited
 * EntityRepository behaviour. Calls go to netApi, and single-item fetches are written through to
 * the cache.
 */
package com.cyrero.smartings.data.repository.impl;

import com.cyrero.smartings.data.cache.DataSource;
import com.cyrero.smartings.data.entity.TodayInfoEntity;
import com.cyrero.smartings.data.net.BaseEntityNetApi;
import com.cyrero.smartings.data.repository.EntityRepository;
import com.cyrero.smartings.data.store.RawStore;

/**
 * {@link RawStore} implementation.
 */
public class TodayInfoRepository extends EntityRepository<TodayInfoEntity>
    implements RawStore<TodayInfoEntity> {

  public TodayInfoRepository(BaseEntityNetApi<TodayInfoEntity> netApi,
      DataSource<TodayInfoEntity> cache) {
    super(netApi, cache);
  }
}
