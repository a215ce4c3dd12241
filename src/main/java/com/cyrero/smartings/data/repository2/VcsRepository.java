package com.cyrero.smartings.data.repository2;

import com.cyrero.smartings.data.entity.VcsEntity;
import com.cyrero.smartings.data.uiEntity.Vcs;

/**
 * sendVcode takes a class and optional path segments besides the entity.
 */
public interface VcsRepository extends BaseRepository<VcsEntity> {
    rx.Observable<Vcs> sendVcode(VcsEntity entity, Class<?> clazz, String... path);
}
