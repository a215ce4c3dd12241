/*
 * Extends the TimeLineEntity DataStore with one lookup that emits the UI-level TimeLine as an
 * Observable.
 */
package com.cyrero.smartings.data.store;

import com.cyrero.smartings.data.entity.TimeLineEntity;
import com.cyrero.smartings.data.uiEntity.TimeLine;

import rx.Observable;

public interface TimeLineStore extends DataStore<TimeLineEntity> {
  Observable<TimeLine> getTimeLine(TimeLineEntity timeLineEntity);
}
