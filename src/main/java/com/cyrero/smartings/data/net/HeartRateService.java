/*
 * Extends the HealthInfoEntity network API with one call that fetches heart data as a HealthInfo.
 */
package com.cyrero.smartings.data.net;

import com.cyrero.smartings.data.entity.HealthInfoEntity;
import com.cyrero.smartings.data.uiEntity.HealthInfo;

import rx.Observable;

public interface HeartRateService extends BaseEntityNetApi<HealthInfoEntity> {

    Observable<HealthInfo> getHeartInfo(HealthInfoEntity healthInfoEntity);

}
