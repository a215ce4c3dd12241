/*
 * Extends the ActInfoEntity DataStore with one lookup that emits the UI-level ActInfo as an
 * Observable.
 */
package com.cyrero.smartings.data.store;

import com.cyrero.smartings.data.entity.ActInfoEntity;
import com.cyrero.smartings.data.uiEntity.ActInfo;

import rx.Observable;

public interface ActInfoStore extends DataStore<ActInfoEntity> {
    Observable<ActInfo> getActInfo(ActInfoEntity actInfoEntity);
}
