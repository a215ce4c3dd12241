/*
 * Typed DataStore for AgendaEntity; the factory hands out its repository as this type.
 */
package com.cyrero.smartings.data.store;

import com.cyrero.smartings.data.entity.AgendaEntity;

public interface AgendaStore extends DataStore<AgendaEntity> {
}
