/*
 * Serves reads for one entity type from a local DataSource and rejects every other DataStore
 * operation. Only fetchItem does any work: it passes the entity and the target class to the
 * cache's load and returns that observable unchanged. fetchList and the five write or delete
 * methods throw UnsupportedOperationException as soon as they are called, before any observable
 * exists.
 */
package com.cyrero.smartings.data.repository;

import com.cyrero.smartings.data.cache.DataSource;
import com.cyrero.smartings.data.store.DataStore;
import com.cyrero.smartings.data.entity.BaseEntity;
import com.cyrero.smartings.data.entity.BaseListEntity;
import com.cyrero.smartings.data.entity.tmp.NetStatus;

import java.lang.reflect.Type;
import java.util.List;

/**
 * A generic {@link DataStore} implementation delegates actual data
 * operations to the local cache.
 */
public class CacheOnlyRepository<T extends BaseEntity> implements DataStore<T> {

  /**
   * Shared with subclasses, and the only data source this class reads from.
   */
  protected final DataSource<T> cache;

  public CacheOnlyRepository(DataSource<T> cache) {

    this.cache = cache;
  }

  @Override public <E extends BaseListEntity<T>, M> rx.Observable<List<M>> fetchList(T entity,
      Class<E> listClazz, Class<M> clazz, String... headers) {

    // Thrown synchronously at call time, so a subscriber's onError handler never receives it and
    // the caller must catch it directly.
    throw new UnsupportedOperationException("Operation is not available!!!");
  }

  @Override public <M> rx.Observable<M> fetchItem(T entity, Class<T> clazz, Class<M> mClass,
      String... headers) {

    // The clazz argument and headers are not used here; mClass alone tells the cache what type to
    // produce.
    return this.cache.load(entity, mClass);
  }

  @Override public rx.Observable<NetStatus> addItem(T t, Class<?> response, String... headers) {

    throw new UnsupportedOperationException("Operation is not available!!!");
  }

  @Override public rx.Observable<NetStatus> updateItem(T t, Class<?> response, String... headers) {

    throw new UnsupportedOperationException("Operation is not available!!!");
  }

  @Override public rx.Observable<NetStatus> patchItem(T t, Class<?> response, String... headers) {

    throw new UnsupportedOperationException("Operation is not available!!!");
  }

  @Override public rx.Observable<NetStatus> deleteItemWithBody(T t, Type type, Object json, String... headers) {

    throw new UnsupportedOperationException("Operation is not available!!!");
  }

  @Override public rx.Observable<NetStatus> deleteItem(T t, String... keys) {

    throw new UnsupportedOperationException("Operation is not available!!!");
  }
}
