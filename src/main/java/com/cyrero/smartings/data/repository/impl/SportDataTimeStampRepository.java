/*
 * Binds the generic repository to SportDataTimeStampEntity, with a SportDataTimeStampNetApi as the
 * network source. Every operation is inherited from EntityRepository, and the api field holds the
 * same object under its specific type.
 */
package com.cyrero.smartings.data.repository.impl;

import com.cyrero.smartings.data.cache.DataSource;
import com.cyrero.smartings.data.entity.SportDataTimeStampEntity;
import com.cyrero.smartings.data.net.SportDataTimeStampNetApi;
import com.cyrero.smartings.data.repository.EntityRepository;
import com.cyrero.smartings.data.store.SportDataTimeStampStore;

/**
 * {@link SportDataTimeStampStore} implementation.
 */
public class SportDataTimeStampRepository extends EntityRepository<SportDataTimeStampEntity>
    implements SportDataTimeStampStore {

  private final SportDataTimeStampNetApi api;

  public SportDataTimeStampRepository(SportDataTimeStampNetApi api, DataSource<SportDataTimeStampEntity> cache) {

    super(api, cache);
    this.api = api;
  }
}
