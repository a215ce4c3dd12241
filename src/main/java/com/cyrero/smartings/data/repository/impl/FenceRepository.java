package com.cyrero.smartings.data.repository.impl;

import com.cyrero.smartings.data.cache.DataSource;
import com.cyrero.smartings.data.entity.FenceEntity;
import com.cyrero.smartings.data.net.BaseEntityNetApi;
import com.cyrero.smartings.data.repository.EntityRepository;
import com.cyrero.smartings.data.store.FenceStore;

/**
 * {@link FenceStore} implementation.
 */
public class FenceRepository extends EntityRepository<FenceEntity>
    implements FenceStore {

  /**
   * Adds nothing to EntityRepository. All calls go to netApi, and only fetchItem writes to the
   * cache.
   */
  public FenceRepository(BaseEntityNetApi<FenceEntity> netApi, DataSource<FenceEntity> cache) {
    super(netApi, cache);
  }
}
