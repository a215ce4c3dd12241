package com.cyrero.smartings.data.cache;

import rx.Observable;

/**
 * Local key/value store of the data layer. The key is an entity whose default file name and id
 * name the stored value; the value is a ui object.
 */
public interface DataSource<T> {

    /**
     * Emits the value stored under key, read as clazz, then completes.
     */
    <M> Observable<M> load(T key, Class<M> clazz);

    /**
     * Stores value, written as clazz, under key, replacing what was stored there.
     */
    void save(T key, Object value, Class<?> clazz);
}
