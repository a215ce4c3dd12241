/*
 * Binds the generic network API to LbsEntity and adds no calls of its own.
 */
package com.cyrero.smartings.data.net;

import com.cyrero.smartings.data.entity.LbsEntity;

public interface LbsService extends BaseEntityNetApi<LbsEntity> {
}
