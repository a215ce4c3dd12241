/*
 * Adds one call to the generic ActInfoEntity network API that turns an entity into dashboard
 * ActInfo.
 */
package com.cyrero.smartings.data.net;

import com.cyrero.smartings.data.entity.ActInfoEntity;
import com.cyrero.smartings.data.uiEntity.ActInfo;

import rx.Observable;

public interface ActInfoService extends BaseEntityNetApi<ActInfoEntity> {

    Observable<ActInfo> getDashboardData(ActInfoEntity actInfoEntity);

}
