/*
 * Typed DataStore for SportDataTimeStampEntity; the factory hands out its repository as this type.
 */
package com.cyrero.smartings.data.store;

import com.cyrero.smartings.data.entity.SportDataTimeStampEntity;

public interface SportDataTimeStampStore extends DataStore<SportDataTimeStampEntity> {

}
