/*
 * Implements the generic DataStore contract for one entity type by forwarding each call to a
 * network API, with a local DataSource as a write-through cache for single-item reads. List, add,
 * update, patch and delete calls go straight to the matching netSource method and return its
 * observable unchanged. Only fetchItem also touches the cache. Subclasses build on both fields and
 * add entity-specific calls.
 */
package com.cyrero.smartings.data.repository;

import com.cyrero.smartings.data.cache.DataSource;
import com.cyrero.smartings.data.store.DataStore;
import com.cyrero.smartings.data.entity.BaseEntity;
import com.cyrero.smartings.data.entity.BaseListEntity;
import com.cyrero.smartings.data.entity.tmp.NetStatus;
import com.cyrero.smartings.data.net.BaseEntityNetApi;

import java.lang.reflect.Type;
import java.util.List;

/**
 * A generic {@link DataStore} implementation delegates actual data
 * operations to the network API and local cache.
 */
public class EntityRepository<T extends BaseEntity> implements DataStore<T> {

  /**
   * Package-private, so subclasses in other packages cannot read it and keep their own typed
   * reference to the same API object.
   */
  final BaseEntityNetApi<T> netSource;
  protected final DataSource<T> cache;

  public EntityRepository(BaseEntityNetApi<T> netSource, DataSource<T> cache) {

    this.netSource = netSource;
    this.cache = cache;
  }

  @Override public <E extends BaseListEntity<T>, M> rx.Observable<List<M>> fetchList(T conditions,
      Class<E> fetchClazz, Class<M> clazz, String... headers) {

    // Headers pass through unchanged, and nothing from the list result is cached.
    return this.netSource.findWrapAllT(conditions, fetchClazz, clazz, headers);
  }

  @Override public <M> rx.Observable<M> fetchItem(T conditions, Class<T> fetchClazz,
      Class<M> clazz, String... headers) {

    // Each fetched item is also written to the local cache.
    return this.netSource.findTById(conditions, fetchClazz, clazz, headers)
        .doOnNext((rx.functions.Action1<Object>) m -> {

            // Runs for each emitted item before downstream subscribers receive it. The cache entry
            // is keyed by the same conditions object that was sent to the network. Under rx
            // doOnNext rules, an exception thrown by save ends the stream with onError.
            cache.save(conditions, m, clazz);
        });
  }

  @Override public rx.Observable<NetStatus> addItem(T t, Class<?> response, String... headers) {

    return this.netSource.addT(t, response, headers);
  }

  @Override public rx.Observable<NetStatus> updateItem(T t, Class<?> response, String... headers) {

    return this.netSource.updateT(t, response, headers);
  }

  @Override public rx.Observable<NetStatus> patchItem(T t, Class<?> response, String... headers) {

    // Partial update through updateTByPatch, as opposed to updateItem, which calls updateT.
    return this.netSource.updateTByPatch(t, response, headers);
  }

  @Override public rx.Observable<NetStatus> deleteItemWithBody(T t, Type type, Object json, String... headers) {

    return this.netSource.deleteBodyT(t, type, json, headers);
  }

  @Override public rx.Observable<NetStatus> deleteItem(T t, String... keys) {

    return this.netSource.deleteT(t, keys);
  }
}
