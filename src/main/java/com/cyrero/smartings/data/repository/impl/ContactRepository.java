/*
 * Binds the generic network-plus-cache repository to ContactEntity with no added behaviour. The
 * inherited EntityRepository methods send each call to netApi and cache single-item reads.
 */
package com.cyrero.smartings.data.repository.impl;

import com.cyrero.smartings.data.cache.DataSource;
import com.cyrero.smartings.data.entity.ContactEntity;
import com.cyrero.smartings.data.net.BaseEntityNetApi;
import com.cyrero.smartings.data.repository.EntityRepository;
import com.cyrero.smartings.data.store.ContactStore;

/**
 * {@link ContactStore} implementation.
 */
public class ContactRepository extends EntityRepository<ContactEntity>
    implements ContactStore {

  public ContactRepository(BaseEntityNetApi<ContactEntity> netApi, DataSource<ContactEntity>
      cache) {
    super(netApi, cache);
  }
}
