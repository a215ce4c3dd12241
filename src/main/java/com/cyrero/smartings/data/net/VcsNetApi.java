/*
 * Extends the generic VcsEntity operations with sendVcode, an Observable of Vcs taking the entity,
 * a class and path parameters.
 */
package com.cyrero.smartings.data.net;

import com.cyrero.smartings.data.entity.VcsEntity;
import com.cyrero.smartings.data.uiEntity.Vcs;

public interface VcsNetApi extends BaseEntityNetApi<VcsEntity>{

    rx.Observable<Vcs> sendVcode(VcsEntity vcsEntity,Class<?>clazz, String... params);
}
