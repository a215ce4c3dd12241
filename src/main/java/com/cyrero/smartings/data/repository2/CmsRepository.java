package com.cyrero.smartings.data.repository2;

import com.cyrero.smartings.data.entity.CmsEntity;
import com.cyrero.smartings.data.uiEntity.Cms;

/**
 * Cms repository; sendCms adds a single-item send to the base operations.
 */
public interface CmsRepository extends BaseRepository<CmsEntity> {
    rx.Observable<Cms> sendCms(CmsEntity entity);
}
