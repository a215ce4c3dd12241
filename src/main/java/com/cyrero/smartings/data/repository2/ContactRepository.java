/*
 * A contact contract with only the generic BaseRepository operations for ContactEntity.
 */
package com.cyrero.smartings.data.repository2;

import com.cyrero.smartings.data.entity.ContactEntity;

public interface ContactRepository extends BaseRepository<ContactEntity> {
}
