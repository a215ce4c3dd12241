/*
 * Binds the generic network-plus-cache repository to BadgeEntity with no added behaviour.
 * Inherited EntityRepository methods send each call to netApi and cache single-item reads.
 */
package com.cyrero.smartings.data.repository.impl;

import com.cyrero.smartings.data.cache.DataSource;
import com.cyrero.smartings.data.entity.BadgeEntity;
import com.cyrero.smartings.data.net.BaseEntityNetApi;
import com.cyrero.smartings.data.repository.EntityRepository;
import com.cyrero.smartings.data.store.BadgeStore;

/**
 * {@link BadgeStore} implementation.
 */
public class BadgeRepository extends EntityRepository<BadgeEntity>
    implements BadgeStore {

  public BadgeRepository(BaseEntityNetApi<BadgeEntity> netApi, DataSource<BadgeEntity>
      cache) {
    super(netApi, cache);
  }
}
