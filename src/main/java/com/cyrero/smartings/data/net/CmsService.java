/*
 * Extends the generic network API for CmsEntity with one send call that yields a Cms result.
 */
package com.cyrero.smartings.data.net;

import com.cyrero.smartings.data.entity.CmsEntity;
import com.cyrero.smartings.data.uiEntity.Cms;

import rx.Observable;

public interface CmsService extends BaseEntityNetApi<CmsEntity> {

    Observable<Cms> sendCms(CmsEntity cmsEntity);

}
