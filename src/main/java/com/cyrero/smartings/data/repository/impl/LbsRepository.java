/*
 * Location repository built on EntityRepository with an LbsService as its network source, plus an
 * action that writes Lbs results to the cache. saveToCache stores an Lbs only when it is non-null
 * with error id 0. Each entry is keyed by a new LbsEntity that holds just that device id.
 */
package com.cyrero.smartings.data.repository.impl;

import com.cyrero.smartings.data.cache.DataSource;
import com.cyrero.smartings.data.entity.LbsEntity;
import com.cyrero.smartings.data.net.LbsService;
import com.cyrero.smartings.data.repository.EntityRepository;
import com.cyrero.smartings.data.store.LbsStore;
import com.cyrero.smartings.data.uiEntity.Lbs;

import rx.functions.Action1;

/**
 * {@link LbsStore} implementation.
 */
public class LbsRepository extends EntityRepository<LbsEntity>
    implements LbsStore {

  /**
   * The lambda reads this.cache only when it is invoked, and by then the superclass constructor
   * has already assigned it.
   */
  private final Action1<Lbs> saveToCache = lbs -> {

    if (lbs != null && lbs.getError_id() == 0) {
      LbsEntity entity = new LbsEntity();
      entity.setDevice_id(lbs.getDevice_id());
      this.cache.save(entity, lbs, Lbs.class);
    }
  };

  private final LbsService api;

  public LbsRepository(LbsService api, DataSource<LbsEntity> cache) {

    super(api, cache);
    this.api = api;
  }
}
