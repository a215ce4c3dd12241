package com.cyrero.smartings.data.store;

import com.cyrero.smartings.data.entity.CmsEntity;
import com.cyrero.smartings.data.uiEntity.Cms;

import rx.Observable;

/**
 * CmsEntity store that adds a send returning the UI-level Cms.
 */
public interface CmsStore extends DataStore<CmsEntity> {
    Observable<Cms> sendCms(CmsEntity cmsEntity);
}
