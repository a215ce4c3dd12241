/*
 * Adds fetchTimeLine, which emits the UI-level TimeLine for a TimeLineEntity request.
 */
package com.cyrero.smartings.data.repository2;

import com.cyrero.smartings.data.entity.TimeLineEntity;
import com.cyrero.smartings.data.uiEntity.TimeLine;

public interface TimeLineRepository extends BaseRepository<TimeLineEntity> {
    rx.Observable<TimeLine> fetchTimeLine(TimeLineEntity entity);
}
