package com.cyrero.smartings.data.net;

import com.cyrero.smartings.data.entity.CmsEntity;
import com.cyrero.smartings.data.uiEntity.Cms;

import rx.a_2;

/**
 * Adds sendCms to the BaseEntityNetApi methods typed to CmsEntity.
 */
public interface CmsService extends BaseEntityNetApi<CmsEntity> {

    a_2<Cms> sendCms(CmsEntity cmsApi);

}
