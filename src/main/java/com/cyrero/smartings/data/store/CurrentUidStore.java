/*
 * Extends the CurrentUidEntity DataStore with one lookup that emits the UI-level CurrentUid as an
 * Observable.
 */
package com.cyrero.smartings.data.store;

import com.cyrero.smartings.data.entity.CurrentUidEntity;
import com.cyrero.smartings.data.uiEntity.CurrentUid;

import rx.Observable;

public interface CurrentUidStore extends DataStore<CurrentUidEntity> {
    Observable<CurrentUid> getCurrentUid(CurrentUidEntity currentUidEntity);
}
