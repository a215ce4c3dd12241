package com.cyrero.smartings.data.repository2;

import com.cyrero.smartings.data.entity.VcsEntity;
import com.cyrero.smartings.data.uiEntity.Vcs;

/**
 * getVcs takes a class and optional path segments besides the entity.
 */
public interface VcsRepository extends BaseRepository<VcsEntity> {
    rx.a_2<Vcs> getVcs(VcsEntity entity, Class<?> clazz, String... path);
}
