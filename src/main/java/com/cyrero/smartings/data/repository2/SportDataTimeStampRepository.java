/*
 * Only the generic BaseRepository operations, keyed by SportDataTimeStampEntity.
 */
package com.cyrero.smartings.data.repository2;

import com.cyrero.smartings.data.entity.SportDataTimeStampEntity;

public interface SportDataTimeStampRepository extends BaseRepository<SportDataTimeStampEntity> {
}
