/*
 * Binds the generic network-plus-cache repository to AgendaEntity with no added behaviour.
 * Inherited EntityRepository methods send each call to netApi and cache single-item reads.
 */
package com.cyrero.smartings.data.repository.impl;

import com.cyrero.smartings.data.cache.DataSource;
import com.cyrero.smartings.data.entity.AgendaEntity;
import com.cyrero.smartings.data.net.BaseEntityNetApi;
import com.cyrero.smartings.data.repository.EntityRepository;
import com.cyrero.smartings.data.store.AgendaStore;

/**
 * {@link AgendaStore} implementation.
 */
public class AgendaRepository extends EntityRepository<AgendaEntity>
    implements AgendaStore {

  public AgendaRepository(BaseEntityNetApi<AgendaEntity> netApi, DataSource<AgendaEntity>
      cache) {
    super(netApi, cache);
  }
}
