package com.cyrero.smartings.data.net;

import com.cyrero.smartings.data.entity.ActInfoEntity;
import com.cyrero.smartings.data.uiEntity.ActInfo;

import rx.a_2;

/**
 * Adds a single dashboard query to the BaseEntityNetApi methods typed to ActInfoEntity.
 */
public interface ActInfoService extends BaseEntityNetApi<ActInfoEntity> {

    a_2<ActInfo> getDashboardData(ActInfoEntity actInfoApi);

}
