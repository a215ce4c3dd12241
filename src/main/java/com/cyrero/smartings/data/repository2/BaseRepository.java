/*
 * A generic contract keyed by entity type T. fetchList emits a List of M through the list wrapper
 * class E, which must be a BaseListEntity of T. fetchItem emits one M. add, update, patch and both
 * delete forms emit a NetStatus. Every method takes trailing path strings, which
 * BaseRepositoryImpl forwards to its store.
 */
package com.cyrero.smartings.data.repository2;

import com.cyrero.smartings.data.entity.BaseListEntity;
import com.cyrero.smartings.data.entity.tmp.NetStatus;

import java.lang.reflect.Type;
import java.util.List;

public interface BaseRepository<T> {
    <E extends BaseListEntity<T>, M> rx.Observable<List<M>> fetchList(
            T entity, final Class<E> listClass, final Class<M> clazz, final String... path);

    <M> rx.Observable<M> fetchItem(T entity,
                     final Class<T> tClazz, final Class<M> clazz, final String... path);

    rx.Observable<NetStatus> addItem(T entity, final Class<?> clazz, final String... path);

    rx.Observable<NetStatus> updateItem(T entity, final Class<?> clazz, final String... path);

    rx.Observable<NetStatus> patchItem(T entity, final Class<?> clazz, final String... path);

    rx.Observable<NetStatus> deleteItemWithBody(T entity, final Type type, final Object instance, final String... path);

    rx.Observable<NetStatus> deleteItem(T entity, String... path);
}
