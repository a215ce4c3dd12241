/*
 * Extends the generic network API for HealthSummaryInfoEntity with one call that fetches a
 * HealthSummaryInfo for the given entity.
 */
package com.cyrero.smartings.data.net;

import com.cyrero.smartings.data.entity.HealthSummaryInfoEntity;
import com.cyrero.smartings.data.uiEntity.HealthSummaryInfo;

import rx.Observable;

public interface HealthSummaryService extends BaseEntityNetApi<HealthSummaryInfoEntity> {

    Observable<HealthSummaryInfo> getHealthSummary(HealthSummaryInfoEntity healthSummaryEntity);

}
