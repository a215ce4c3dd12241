package com.cyrero.smartings.data.net;

import com.cyrero.smartings.data.entity.HealthInfoEntity;
import com.cyrero.smartings.data.uiEntity.HealthInfo;

import rx.a_2;

/**
 * Adds getHeartInfo to the BaseEntityNetApi methods typed to HealthInfoEntity.
 */
public interface HeartRateService extends BaseEntityNetApi<HealthInfoEntity> {

    a_2<HealthInfo> getHeartInfo(HealthInfoEntity healthInfoApi);

}
