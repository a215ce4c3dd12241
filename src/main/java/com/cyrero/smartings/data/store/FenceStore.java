/*
 * Typed DataStore for FenceEntity; the factory hands out its repository as this type.
 */
package com.cyrero.smartings.data.store;

import com.cyrero.smartings.data.entity.FenceEntity;

public interface FenceStore extends DataStore<FenceEntity> {
}
