package com.cyrero.smartings.data.net;

import com.cyrero.smartings.data.entity.BaseEntity;
import com.cyrero.smartings.data.entity.BaseListEntity;
import com.cyrero.smartings.data.entity.tmp.NetStatus;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Network contract for one entity type T. Lookups turn the network entity into the UI class passed
 * in. Add, update and delete calls report their result as a NetStatus.
 */
public interface BaseEntityNetApi<T extends BaseEntity> {
    <M> rx.Observable<M> findTById(T entity,Class<T> netEntityClass,Class<M> uiEntityClass, String... params);

    <E extends BaseListEntity<T>, M> rx.Observable<List<M>> findWrapAllT(
            T entity,
            Class<E> netEntityClass,
            Class<M> uiEntityClass,
            String... params);

    rx.Observable<NetStatus> addT(T entity,Class<?> uiEntityClass,String... params);

    /**
     * Update item(T)
     * @return NetStatus
     */
    rx.Observable<NetStatus> updateT(T entity,Class<?> uiEntityClass, String... params);

    /**
     * Update item(T) by using PATCH
     * @return NetStatus
     */
    rx.Observable<NetStatus> updateTByPatch(T entity,Class<?> uiEntityClass,String... params);

    rx.Observable<NetStatus> deleteT(T t, String... params);

    /**
     * Like deleteT, but the delete also carries bodyParam, which is serialized as the type given
     * by bodyType.
     */
    rx.Observable<NetStatus> deleteBodyT(T t, Type bodyType,Object bodyParam,String... params);
}
