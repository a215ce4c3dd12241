package com.cyrero.smartings.data.repository2;

import com.cyrero.smartings.data.entity.VcsEntity;
import com.cyrero.smartings.data.uiEntity.Vcs;

/**
 * fetchVcs takes a class and optional path segments besides the entity.
 */
public interface VcsRepository extends BaseRepository<VcsEntity> {
    rx.Observable<Vcs> fetchVcs(VcsEntity entity, Class<?> clazz, String... path);
}
