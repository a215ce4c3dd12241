/*
 * Declares the operations every entity store inherits, each returned as an rx Observable.
 * fetchItem maps one result to the caller's class, fetchList reads a BaseListEntity wrapper into a
 * List of that class, and the add, update, patch and delete calls report a NetStatus. Trailing
 * varargs supply the urls or keys that locate the resource.
 */
package com.cyrero.smartings.data.store;

import com.cyrero.smartings.data.entity.BaseListEntity;
import com.cyrero.smartings.data.entity.tmp.NetStatus;

import java.lang.reflect.Type;
import java.util.List;

import rx.Observable;

/**
 * Interface that represents a data store from where data is retrieved.
 */
public interface DataStore<T> {

    <M> Observable<M> fetchItem(T t, Class<T> tClass, Class<M> clazz, String... urls);

    Observable<NetStatus> deleteItem(T t, String... urls);

    <E extends BaseListEntity<T>,M> Observable<List<M>> fetchList(T t, Class<E> eClass, Class<M> clazz, String... urls);

    Observable<NetStatus> addItem(T t, Class<?> clazz, String... urls);

    Observable<NetStatus> updateItem(T t, Class<?> clazz, final String... keys);

    Observable<NetStatus> patchItem(T t, Class<?> clazz, String... urls);

    Observable<NetStatus> deleteItemWithBody(T t, Type listType, Object body, String... urls);


}
