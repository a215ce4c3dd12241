package com.cyrero.smartings.data.net;

import com.cyrero.smartings.data.entity.BaseEntity;

/**
 * Marker of one entity's network API; declares nothing beyond BaseEntityNetApi.
 */
public interface ConfigService<T extends BaseEntity> extends BaseEntityNetApi<T> {
    
}
