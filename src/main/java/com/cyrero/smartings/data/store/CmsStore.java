package com.cyrero.smartings.data.store;

import com.cyrero.smartings.data.entity.CmsEntity;
import com.cyrero.smartings.data.uiEntity.Cms;

import rx.Observable;

/**
 * CmsEntity store that adds a lookup returning the UI-level Cms.
 */
public interface CmsStore extends DataStore<CmsEntity> {
    Observable<Cms> getCms(CmsEntity cmsEntity);
}
