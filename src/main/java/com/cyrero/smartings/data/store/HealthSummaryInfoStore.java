/*
 * Extends the HealthSummaryInfoEntity DataStore with one query that takes an entity and emits the
 * UI-level HealthSummaryInfo as an Observable.
 */
package com.cyrero.smartings.data.store;

import com.cyrero.smartings.data.entity.HealthSummaryInfoEntity;
import com.cyrero.smartings.data.uiEntity.HealthSummaryInfo;

import rx.Observable;

public interface HealthSummaryInfoStore extends DataStore<HealthSummaryInfoEntity> {
    Observable<HealthSummaryInfo> getHealthSummaryInfo(HealthSummaryInfoEntity healthSummaryInfoEntity);
}
