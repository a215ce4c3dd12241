/*
 * Network API for SportDataTimeStampEntity, declaring only the inherited generic entity
 * operations.
 */
package com.cyrero.smartings.data.net;

import com.cyrero.smartings.data.entity.SportDataTimeStampEntity;

public interface SportDataTimeStampNetApi extends BaseEntityNetApi<SportDataTimeStampEntity>{
}
