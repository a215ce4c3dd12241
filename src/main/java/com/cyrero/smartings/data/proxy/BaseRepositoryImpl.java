/*
 * A generic repository base that gives each subclass an EntityDataStoreFactory bound to the
 * Context, plus a connectivity check. fetchList and every write operation use the remote store.
 * fetchItem alone checks the network and falls back to the factory's default store when offline.
 * Each method returns the store's Observable without adding a scheduler, so the caller or subclass
 * decides the threading.
 */
package com.cyrero.smartings.data.proxy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyrero.smartings.data.entity.BaseEntity;
import com.cyrero.smartings.data.entity.BaseListEntity;
import com.cyrero.smartings.data.entity.tmp.NetStatus;
import com.cyrero.smartings.data.repository2.BaseRepository;
import com.cyrero.smartings.data.store.DataStore;
import com.cyrero.smartings.data.store.EntityDataStoreFactory;

import java.lang.reflect.Type;
import java.util.List;

public class BaseRepositoryImpl<T extends BaseEntity> implements BaseRepository<T> {
    /**
     * This field is private, so subclasses that need the Context keep their own copy.
     */
    private Context context;
    /**
     * Created once per repository in the constructor. Subclasses use it to create typed stores,
     * such as AccountStore, by casting its result.
     */
    protected EntityDataStoreFactory<T> dataStoreFactory;

    public BaseRepositoryImpl(Context context) {
        this.context = context;
        dataStoreFactory = new EntityDataStoreFactory<T>(context);
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // unavailable. A network that is still connecting counts as available.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    @Override
    public <E extends BaseListEntity<T>, M> rx.Observable<List<M>> fetchList(T entity,
            final Class<E> listClass, final Class<M> clazz, final String... path) {
        // Path segments are forwarded unchanged. When none are given, the store receives an empty
        // array.
        DataStore dataStore = dataStoreFactory.createRemoteDataStore(entity);
        return dataStore.fetchList(entity, listClass, clazz, path);
    }

    @Override
    public <M> rx.Observable<M> fetchItem(T entity, Class<T> tClazz, final Class<M> clazz, final String... path) {
        // The store is chosen when fetchItem is called. A connection lost before subscription
        // still uses the remote store.
        DataStore dataStore;
        // Use the remote store when online, otherwise fall back to the default one.
        if (isNetworkAvailable()) {
            dataStore = dataStoreFactory.createRemoteDataStore(entity);
        } else {
            dataStore = dataStoreFactory.createDataStore(entity);
        }
        return dataStore.fetchItem(entity, tClazz, clazz, path);
    }

    @Override
    public rx.Observable<NetStatus> addItem(T entity, final Class<?> clazz, final String... path) {
        DataStore dataStore = dataStoreFactory.createRemoteDataStore(entity);
        return dataStore.addItem(entity, clazz, path);
    }

    @Override
    public rx.Observable<NetStatus> updateItem(T entity, final Class<?> clazz, final String... path) {
        DataStore dataStore = dataStoreFactory.createRemoteDataStore(entity);
        return dataStore.updateItem(entity, clazz, path);
    }

    @Override
    public rx.Observable<NetStatus> patchItem(T entity,
            final Class<?> clazz, final String... path) {
        DataStore dataStore = dataStoreFactory.createRemoteDataStore(entity);
        return dataStore.patchItem(entity, clazz, path);
    }

    @Override
    public rx.Observable<NetStatus> deleteItemWithBody(T entity, Type type, final Object instance, String... path) {
        // type and instance describe the request body. They are passed to the store separately
        // from the entity.
        DataStore dataStore = dataStoreFactory.createRemoteDataStore(entity);
        return dataStore.deleteItemWithBody(entity, type, instance, path);
    }

    @Override
    public rx.Observable<NetStatus> deleteItem(T entity, String... path) {
        DataStore dataStore = dataStoreFactory.createRemoteDataStore(entity);
        return dataStore.deleteItem(entity, path);
    }
}
