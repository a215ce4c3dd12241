/*
 * Typed DataStore for LbsEntity; the factory hands out its repository as this type.
 */
package com.cyrero.smartings.data.store;

import com.cyrero.smartings.data.entity.LbsEntity;

public interface LbsStore extends DataStore<LbsEntity> {
}
