package com.cyrero.smartings.data.repository2;

import com.cyrero.smartings.data.entity.CmsEntity;
import com.cyrero.smartings.data.uiEntity.Cms;

/**
 * Cms repository; getCms adds a single-item query to the base operations.
 */
public interface CmsRepository extends BaseRepository<CmsEntity> {
    rx.Observable<Cms> getCms(CmsEntity entity);
}
