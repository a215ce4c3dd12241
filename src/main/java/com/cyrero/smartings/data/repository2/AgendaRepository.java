/*
 * An agenda contract with only the generic BaseRepository operations for AgendaEntity.
 */
package com.cyrero.smartings.data.repository2;

import com.cyrero.smartings.data.entity.AgendaEntity;

public interface AgendaRepository extends BaseRepository<AgendaEntity> {
}
