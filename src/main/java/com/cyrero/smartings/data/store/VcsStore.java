package com.cyrero.smartings.data.store;

import com.cyrero.smartings.data.entity.VcsEntity;
import com.cyrero.smartings.data.uiEntity.Vcs;

import rx.Observable;

/**
 * VcsEntity store whose send also takes a class and keys, like the generic calls.
 */
public interface VcsStore extends DataStore<VcsEntity> {
    Observable<Vcs> sendVcode(VcsEntity vcsEntity,Class<?> clazz, String... keys);
}
