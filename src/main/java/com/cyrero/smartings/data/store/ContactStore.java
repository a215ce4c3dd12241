/*
 * Typed DataStore for ContactEntity; the factory hands out its repository as this type.
 */
package com.cyrero.smartings.data.store;

import com.cyrero.smartings.data.entity.ContactEntity;

public interface ContactStore extends DataStore<ContactEntity> {
}
