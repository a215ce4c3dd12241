/*
 * Extends the HealthInfoEntity DataStore with a single lookup that emits the UI-level HealthInfo
 * through an Observable.
 */
package com.cyrero.smartings.data.store;

import com.cyrero.smartings.data.entity.HealthInfoEntity;
import com.cyrero.smartings.data.uiEntity.HealthInfo;

import rx.Observable;

public interface HealthInfoStore extends DataStore<HealthInfoEntity> {
    Observable<HealthInfo> getHealthInfo(HealthInfoEntity healthInfoEntity);
}
