/*
 * Extends the generic TimeLineEntity operations with getDeviceTimeLine, returning an Observable of
 * TimeLine for an entity.
 */
package com.cyrero.smartings.data.net;

import com.cyrero.smartings.data.entity.TimeLineEntity;
import com.cyrero.smartings.data.uiEntity.TimeLine;

public interface TimeLineNetApi extends BaseEntityNetApi<TimeLineEntity> {
    rx.Observable<TimeLine> getDeviceTimeLine(TimeLineEntity entity);

}
