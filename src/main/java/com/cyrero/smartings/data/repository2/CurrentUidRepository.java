/*
 * Adds getCurrentUid, which emits the UI-level CurrentUid for a CurrentUidEntity request.
 */
package com.cyrero.smartings.data.repository2;

import com.cyrero.smartings.data.entity.CurrentUidEntity;
import com.cyrero.smartings.data.uiEntity.CurrentUid;

public interface CurrentUidRepository extends BaseRepository<CurrentUidEntity> {
    rx.Observable<CurrentUid> getCurrentUid(CurrentUidEntity entity);
}
