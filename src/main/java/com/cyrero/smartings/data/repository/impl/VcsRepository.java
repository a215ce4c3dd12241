/*
 * Sends verification codes through VcsNetApi. sendVcode forwards the conditions, response class
 * and headers unchanged and returns the Vcs observable, with no cache write. The other operations
 * are inherited from EntityRepository and use the same API object.
 */
package com.cyrero.smartings.data.repository.impl;

import com.cyrero.smartings.data.cache.DataSource;
import com.cyrero.smartings.data.entity.VcsEntity;
import com.cyrero.smartings.data.net.VcsNetApi;
import com.cyrero.smartings.data.repository.EntityRepository;
import com.cyrero.smartings.data.store.VcsStore;
import com.cyrero.smartings.data.uiEntity.Vcs;

/**
 * {@link VcsStore} implementation.
 */
public class VcsRepository extends EntityRepository<VcsEntity>
        implements VcsStore {

  private VcsNetApi api;

  public VcsRepository(VcsNetApi api, DataSource<VcsEntity> cache) {

    super(api, cache);
    this.api = api;
  }

  @Override
  public rx.Observable<Vcs> sendVcode(VcsEntity conditions, Class<?> clazz, String... headers) {
    return this.api.sendVcode(conditions,clazz, headers);
  }
}
