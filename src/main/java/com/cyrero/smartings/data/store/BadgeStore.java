/*
 * Typed DataStore for BadgeEntity; the factory hands out its repository as this type.
 */
package com.cyrero.smartings.data.store;

import com.cyrero.smartings.data.entity.BadgeEntity;

public interface BadgeStore extends DataStore<BadgeEntity> {
}
