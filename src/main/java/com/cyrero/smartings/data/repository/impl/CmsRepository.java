/*
 * Adds a sendCms call to the generic entity repository. It forwards the conditions to CmsService
 * and returns the resulting Cms observable without caching it. The remaining operations come from
 * EntityRepository and use the same service object.
 */
package com.cyrero.smartings.data.repository.impl;

import com.cyrero.smartings.data.cache.DataSource;
import com.cyrero.smartings.data.entity.CmsEntity;
import com.cyrero.smartings.data.net.CmsService;
import com.cyrero.smartings.data.repository.EntityRepository;
import com.cyrero.smartings.data.store.CmsStore;
import com.cyrero.smartings.data.uiEntity.Cms;

/**
 * {@link CmsStore} implementation.
 */
public class CmsRepository extends EntityRepository<CmsEntity>
    implements CmsStore {

  private final CmsService api;

  public CmsRepository(CmsService api, DataSource<CmsEntity> cache) {

    super(api, cache);
    this.api = api;
  }

  @Override public rx.Observable<Cms> sendCms(CmsEntity conditions) {

    return this.api.sendCms(conditions);
  }
}
