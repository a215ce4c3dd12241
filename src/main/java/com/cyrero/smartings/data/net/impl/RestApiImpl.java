/*
 * Wraps blocking HTTP calls for one entity type T in RxJava 1 Observables, and the work runs only
 * when the Observable is subscribed. Each public operation takes the same path: it checks
 * connectivity, validates its arguments, serializes a body with Gson where one is sent, and calls
 * a private helper. That helper builds the URL from the entity's GetTURL or GetListTURL plus
 * params and issues one HTTP verb through ApiClient. The reply string is then mapped with the
 * shared EntityJsonMapper. Read operations copy parsed entities into fresh instances of a
 * caller-chosen class M, while write and delete operations emit the reply parsed as NetStatus.
 * Problems reach subscribers only through onError: MessageException when offline,
 * ErrorCodeException for bad arguments, blank replies or (in findWrapAllT) a nonzero server error
 * id, and WrappedException for anything thrown.
 */
package com.cyrero.smartings.data.net.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyrero.smartings.data.exception.ErrorCodeException;
import com.cyrero.smartings.data.exception.MessageException;
import com.cyrero.smartings.data.exception.WrappedException;
import com.cyrero.smartings.data.entity.BaseEntity;
import com.cyrero.smartings.data.entity.BaseListEntity;
import com.cyrero.smartings.data.entity.mapper.EntityJsonMapper;
import com.cyrero.smartings.data.entity.tmp.NetStatus;
import com.cyrero.smartings.data.net.ApiClient;
import com.cyrero.smartings.data.net.ApiHelper;
import com.cyrero.smartings.data.net.BaseEntityNetApi;
import com.cyrero.smartings.util.TextUtil;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;

/**
 * RESTful API implementation.
 */
public class RestApiImpl<T extends BaseEntity> implements BaseEntityNetApi<T> {
    private final String TAG = "RestApiImpl";
    /**
     * Application context, used in this class only to reach the connectivity service.
     */
    final Context context;
    /**
     * Shared by every operation here and by subclasses to turn reply strings into T, NetStatus or
     * wrapper types.
     */
    final EntityJsonMapper<T> entityJsonMapper;

    public RestApiImpl(Context context, EntityJsonMapper<T> entityJsonMapper) {
        // Both dependencies are rejected up front, so the operations below can use them without
        // null checks.
        if ((context == null) || (entityJsonMapper == null)) {
            throw new IllegalArgumentException("The constructor parameters cannot be null!!!");
        }
        // Keeps the application context rather than the caller's, so a long-lived API object does
        // not hold on to an Activity.
        this.context = context.getApplicationContext();
        this.entityJsonMapper = entityJsonMapper;
    }

    /**
     * Fetches the list URL of t and emits one List<M>, built by parsing the reply into T objects
     * with the given type and copying each into a new M. The request is sent again for every
     * subscription, because Observable.create runs the body on subscribe.
     */
    public <M> Observable<List<M>> findAllT(T t, Type type, Class<M> clazz, String... params) {
        return Observable.create(new Observable.OnSubscribe<List<M>>() {
            @Override
            public void call(Subscriber<? super List<M>> subscriber) {
                // Connectivity is checked before arguments, so an offline device reports
                // MessageException even when the arguments are also invalid.
                if (isThereInternetConnection()) {
                    if ((t == null) || (type == null) || (clazz == null)) {
                        subscriber.onError(new ErrorCodeException("findAllT params invalid!"));
                    } else {
                        try {
                            String responseEntities = getAllTFromApi(t,params);
                            if (!TextUtil.isBlank(responseEntities)) {
                                // type must describe the whole collection (a List of T), not a
                                // single T, because the reply is parsed as a collection.
                                List<T> entityList = entityJsonMapper.transformEntityCollection(responseEntities,type);
                                List<M> result = new ArrayList<>();
                                if (entityList != null) {
                                    for (T value : entityList) {
                                        // M is created reflectively, so it needs an accessible
                                        // no-argument constructor; if it has none, the exception
                                        // lands in the catch below as a WrappedException.
                                        M m = (M) Class.forName(clazz.getName()).newInstance();
                                        ApiHelper.copyMatchingFields(value, m);
                                        result.add(m);
                                    }
                                }
                                // If the mapper returns null, an empty list is still emitted,
                                // followed by onCompleted.
                                subscriber.onNext(result);
                                subscriber.onCompleted();
                            } else {
                                // A blank reply is an error, not an empty result; only a non-blank
                                // reply can produce an empty list.
                                subscriber.onError(new ErrorCodeException("findAllT: Response is empty! t=" + t.getClass().getSimpleName()));
                            }
                        } catch (Exception e) {
                            // Mapping, reflection and network failures all end here. The caught
                            // exception itself is passed into WrappedException.
                            subscriber.onError(new WrappedException(e));
                        }
                    }
                } else {
                    subscriber.onError(new MessageException());
                }
            }
        });
    }

    /**
     * Like findAllT, but the reply is a wrapper object: it is parsed as class e and the entities
     * are taken from its getListT list. Before that, the same reply is checked for a server error
     * status.
     */
    @Override
    public <E extends BaseListEntity<T>, M> Observable<List<M>> findWrapAllT(final T t, final Class<E> e,final Class<M> m,final String... params){
        return Observable.create((Observable.OnSubscribe<List<M>>) subscriber ->
            {
                if(isThereInternetConnection()){
                    if ((t == null) || (e == null) || (m == null)) {
                        subscriber.onError(new ErrorCodeException("findWrapAllT params invalid!"));
                    } else {
                        try {
                            String responseEntities = getAllTFromApi(t,params);
                            if (!TextUtil.isBlank(responseEntities)) {
                                BaseListEntity<T> entityList;
                                // The reply is parsed twice: first only as NetStatus, to read the
                                // error fields that sit beside the list.
                                NetStatus status = entityJsonMapper.transformEntity(responseEntities, NetStatus.class);
                                // Any nonzero error_id stops the call. For example, error_id 5
                                // with error_msg "bad" gives the message "Error id :5Error message
                                // :bad", and the id 5 is also carried on the exception.
                                if(status.getError_id()!=0){
                                    int error_id = status.getError_id();
                                    String error_msg = status.getError_msg();
                                    subscriber.onError(new ErrorCodeException("Error id :"+error_id+"Error message :"+error_msg,error_id));
                                }else{
                                    // Second parse, this time as the wrapper class; e.cast throws
                                    // ClassCastException if the mapper returns another type, and
                                    // the catch turns it into a WrappedException.
                                    entityList = e.cast(entityJsonMapper.transformEntity(responseEntities, e));
                                    List<M> result = new ArrayList<>();
                                    // A null wrapper or a null inner list gives an empty result,
                                    // not an error.
                                    if (entityList != null && entityList.getListT()!=null) {
                                        for (T value : entityList.getListT()) {
                                            M obj = (M) Class.forName(m.getName()).newInstance();
                                            ApiHelper.copyMatchingFields(value, obj);
                                            result.add(obj);
                                        }
                                    }
                                    subscriber.onNext(result);
                                    subscriber.onCompleted();
                                }
                            } else {
                                subscriber.onError(new ErrorCodeException("findWrapAllT: Response is empty! t="+t.getClass().getSimpleName()));
                            }
                        } catch (Exception ex) {
                            subscriber.onError(new WrappedException(ex));
                        }
                    }
                }else{
                    subscriber.onError(new MessageException());
                }
            }
        );
    }

    /**
     * Fetches a single entity from t's item URL and returns it as a new M. As a side effect, the
     * caller's t is overwritten with the fields read from the server.
     */
    @Override
    public <M> Observable<M> findTById(T t, Class<T> clazz, Class<M> m, String... params) {
        return Observable.create(new Observable.OnSubscribe<M>() {
            @Override
            public void call(Subscriber<? super M> subscriber) {
                if (isThereInternetConnection()) {
                    if ((t == null) || (clazz == null) || (m == null)) {
                        subscriber.onError(new ErrorCodeException("findTById params invalid!"));
                    } else {
                        try {
                            String responseEntity = getTByIdApi(t,params);
                            if (!TextUtil.isBlank(responseEntity)) {
                                // read the data from the server and copy it into 't'
                                Object entity = entityJsonMapper.transformEntity(responseEntity, clazz);
                                // clazz.cast checks that the mapper really produced a clazz
                                // instance; a mismatch throws and is reported as a
                                // WrappedException.
                                ApiHelper.copyMatchingFields((BaseEntity)clazz.cast(entity), t);

                                // M is filled from the updated t rather than from the parsed
                                // entity, so fields the server did not send keep the values the
                                // caller put in t.
                                M result = (M) Class.forName(m.getName()).newInstance();
                                ApiHelper.copyMatchingFields(t, result);
                                subscriber.onNext(result);
                                subscriber.onCompleted();
                            } else {
                                subscriber.onError(new ErrorCodeException("findTById: Response is empty!t=" + t.getClass().getSimpleName()));
                            }
                        } catch (Exception e) {
                            subscriber.onError(new WrappedException(e));
                        }
                    }
                } else {
                    subscriber.onError(new MessageException());
                }
            }
        });
    }

    /**
     * Serializes t and POSTs it to t's item URL, then emits the reply parsed as NetStatus. Its
     * error id is not inspected here, so the caller must check it.
     */
    @Override
    public Observable<NetStatus> addT(final T t, final Class<?> clazz,final String... params) {
        return Observable.create(new Observable.OnSubscribe<NetStatus>() {

            @Override
            public void call(Subscriber<? super NetStatus> subscriber) {
                if (isThereInternetConnection()) {
                    if ((t == null) || (clazz == null) ) {
                        subscriber.onError(new ErrorCodeException("addT params invalid!"));
                    } else {
                        try {
                            Gson gson = new Gson();
                            // clazz is passed to Gson as the declared type, which decides which
                            // fields are written.
                            String jsonEntities = gson.toJson(t, clazz);
                            String responseEntity = addTApi(t, jsonEntities,params);
                            if (!TextUtil.isBlank(responseEntity)) {
                                subscriber.onNext(entityJsonMapper.transformEntity(responseEntity, NetStatus.class));
                                subscriber.onCompleted();
                            } else {
                                subscriber.onError(new ErrorCodeException("Response is empty! t=" + t.getClass().getSimpleName()));
                            }
                        } catch (Exception e) {
                            subscriber.onError(new WrappedException(e));
                        }
                    }
                } else {
                    subscriber.onError(new MessageException());
                }
            }
        });
    }

    /**
     * POSTs obj, not t, as JSON to t's list URL. t only supplies the URL and the class name used
     * in the error message.
     */
    public Observable<NetStatus> addTList(final T t, final Type type,final Object obj,final String... params) {
        return Observable.create(new Observable.OnSubscribe<NetStatus>() {
            @Override
            public void call(Subscriber<? super NetStatus> subscriber) {
                if (isThereInternetConnection()) {
                    if ((t == null) || (type == null) || (obj == null)) {
                        subscriber.onError(new ErrorCodeException("addTList params invalid!"));
                    } else {
                        try {
                            Gson gson = new Gson();
                            // type must match obj (for example a List of entities) so that Gson
                            // writes the generic collection correctly.
                            String jsonEntities = gson.toJson(obj, type);
                            String responseEntity = addListTApi(t, jsonEntities,params);
                            if (!TextUtil.isBlank(responseEntity)) {
                                subscriber.onNext(entityJsonMapper.transformEntity(responseEntity, NetStatus.class));
                                subscriber.onCompleted();
                            } else {
                                subscriber.onError(new ErrorCodeException("Response is empty! t=" + t.getClass().getSimpleName()));
                            }
                        } catch (Exception e) {
                            subscriber.onError(new WrappedException(e));
                        }
                    }
                } else {
                    subscriber.onError(new MessageException());
                }
            }
        });
    }

    /**
     * Same flow as addT, but the body is sent with PUT to t's item URL.
     */
    @Override
    public Observable<NetStatus> updateT(final T t, final Class<?> clazz,final String... params) {
        return Observable.create(new Observable.OnSubscribe<NetStatus>() {

            @Override
            public void call(Subscriber<? super NetStatus> subscriber) {
                if (isThereInternetConnection()) {
                    if ((t == null) || (clazz == null)) {
                        subscriber.onError(new ErrorCodeException("updateT params invalid!"));
                    } else {
                        try {
                            Gson gson = new Gson();
                            String jsonEntities = gson.toJson(t, clazz);
                            String responseEntity = updateTApi(t, jsonEntities,params);
                            if (!TextUtil.isBlank(responseEntity)) {
                                subscriber.onNext(entityJsonMapper.transformEntity(responseEntity, NetStatus.class));
                                subscriber.onCompleted();
                            } else {
                                subscriber.onError(new ErrorCodeException("Response is empty!t=" + t.getClass().getSimpleName()));
                            }
                        } catch (Exception e) {
                            subscriber.onError(new WrappedException(e));
                        }
                    }
                } else {
                    subscriber.onError(new MessageException());
                }
            }
        });
    }
    /**
     * Same flow as updateT, but uses PATCH, so the server receives the serialized t as a partial
     * update.
     */
    @Override
    public Observable<NetStatus> updateTByPatch(final T t, final Class<?> clazz,final String... params) {
        return Observable.create(new Observable.OnSubscribe<NetStatus>() {

            @Override
            public void call(Subscriber<? super NetStatus> subscriber) {
                if (isThereInternetConnection()) {
                    if ((t == null) || (clazz == null)) {
                        subscriber.onError(new ErrorCodeException("updateTByPatch params invalid!"));
                    } else {
                        try {
                            Gson gson = new Gson();
                            String jsonEntities = gson.toJson(t, clazz);
                            String responseEntity = updateTByPatchApi(t, jsonEntities,params);
                            if (!TextUtil.isBlank(responseEntity)) {
                                subscriber.onNext(entityJsonMapper.transformEntity(responseEntity, NetStatus.class));
                                subscriber.onCompleted();
                            } else {
                                subscriber.onError(new ErrorCodeException("Response is empty!t=" + t.getClass().getSimpleName()));
                            }
                        } catch (Exception e) {
                            subscriber.onError(new WrappedException(e));
                        }
                    }
                } else {
                    subscriber.onError(new MessageException());
                }
            }
        });
    }

    /**
     * PUTs obj as JSON to t's list URL; as in addTList, t contributes only the URL and the name in
     * the error message.
     */
    public Observable<NetStatus> updateTList(final T t, final Type type,final Object obj,final String... params) {
        return Observable.create(new Observable.OnSubscribe<NetStatus>() {
            @Override
            public void call(Subscriber<? super NetStatus> subscriber) {
                if (isThereInternetConnection()) {
                    if ((t == null) || (type == null) || (obj == null)) {
                        subscriber.onError(new ErrorCodeException("updateTList params invalid!"));
                    } else {
                        try {
                            Gson gson = new Gson();
                            String jsonEntities = gson.toJson(obj, type);
                            String responseEntity = updateTListApi(t, jsonEntities,params);
                            if (!TextUtil.isBlank(responseEntity)) {
                                subscriber.onNext(entityJsonMapper.transformEntity(responseEntity, NetStatus.class));
                                subscriber.onCompleted();
                            } else {
                                subscriber.onError(new ErrorCodeException("Response is empty!t=" + t.getClass().getSimpleName()));
                            }
                        } catch (Exception e) {
                            subscriber.onError(new WrappedException(e));
                        }
                    }
                } else {
                    subscriber.onError(new MessageException());
                }
            }
        });
    }

    /**
     * DELETE that carries a JSON body: obj, serialized with type, is sent to t's item URL.
     */
    @Override
    public Observable<NetStatus> deleteBodyT(final T t,final Type type,final Object obj,final String... params) {

        return Observable.create(new Observable.OnSubscribe<NetStatus>() {
            @Override
            public void call(Subscriber<? super NetStatus> subscriber) {
                if (isThereInternetConnection()) {
                    if ((t == null) || (type == null) || (obj == null)) {
                        subscriber.onError(new ErrorCodeException("deleteBodyT params invalid!"));
                    } else {
                        try {
                            Gson gson = new Gson();
                            String jsonEntities = gson.toJson(obj, type);
                            String responseEntity = deleteTBodyApi(t,jsonEntities,params);
                            if (!TextUtil.isBlank(responseEntity)) {
                                subscriber.onNext(entityJsonMapper.transformEntity(responseEntity, NetStatus.class));
                                subscriber.onCompleted();
                            } else {
                                subscriber.onError(new ErrorCodeException("Response is empty!t=" + t.getClass().getSimpleName()));
                            }
                        } catch (Exception e) {
                            subscriber.onError(new WrappedException(e));
                        }
                    }
                } else {
                    subscriber.onError(new MessageException());
                }
            }
        });
    }

    /**
     * DELETE without a body on t's item URL; params fill that URL. The reply is emitted as
     * NetStatus.
     */
    @Override
    public Observable<NetStatus> deleteT(final T t,final String... params) {

        return Observable.create(new Observable.OnSubscribe<NetStatus>() {
            @Override
            public void call(Subscriber<? super NetStatus> subscriber) {
                if (isThereInternetConnection()) {
                    if (t == null) {
                        subscriber.onError(new ErrorCodeException("deleteT params invalid!"));
                    } else {
                        try {
                            String responseEntity = deleteTApi(t,params);
                            if (!TextUtil.isBlank(responseEntity)) {
                                subscriber.onNext(entityJsonMapper.transformEntity(responseEntity, NetStatus.class));
                                subscriber.onCompleted();
                            } else {
                                subscriber.onError(new ErrorCodeException("Response is empty!t=" + t.getClass().getSimpleName()));
                            }
                        } catch (Exception e) {
                            subscriber.onError(new WrappedException(e));
                        }
                    }
                } else {
                    subscriber.onError(new MessageException());
                }
            }
        });
    }

    /**
     * DELETE without a body on t's list URL; the reply is emitted as NetStatus.
     */
    public Observable<NetStatus> deleteTList(final T t,final String... params) {
        return Observable.create(new Observable.OnSubscribe<NetStatus>() {
            @Override
            public void call(Subscriber<? super NetStatus> subscriber) {
                if (isThereInternetConnection()) {
                    if (t == null) {
                        subscriber.onError(new ErrorCodeException("deleteTList params invalid!"));
                    } else {
                        try {
                            String responseEntity = deleteTListApi(t,params);
                            if (!TextUtil.isBlank(responseEntity)) {
                                subscriber.onNext(entityJsonMapper.transformEntity(responseEntity, NetStatus.class));
                                subscriber.onCompleted();
                            } else {
                                subscriber.onError(new ErrorCodeException("Response is empty!t=" + t.getClass().getSimpleName()));
                            }
                        } catch (Exception e) {
                            subscriber.onError(new WrappedException(e));
                        }
                    }
                } else {
                    subscriber.onError(new MessageException());
                }
            }
        });
    }

    /**
     * Used as a gate by every operation here and in subclasses; no request is attempted when this
     * returns false.
     */
    public boolean isThereInternetConnection() {
        boolean isConnected;

        ConnectivityManager connectivityManager =
                (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting counts as connected, so a request can still fail, and
        // it then arrives as a WrappedException.
        isConnected = (networkInfo != null && networkInfo.isConnectedOrConnecting());

        return isConnected;
    }

    // RESTful API implementation

    private String getAllTFromApi(T t,String... params) throws MalformedURLException {
        // Shared by findAllT and findWrapAllT. It formats the list URL with params and issues a
        // GET. A MalformedURLException propagates to the caller's catch.
        return ApiClient.getInstance(ApiHelper.formatUrl(t.GetListTURL(),params)).get();
    }

    private String getTByIdApi(T t, String... params) throws MalformedURLException {
        // GET on the item URL, used by findTById.
        return ApiClient.getInstance(ApiHelper.formatUrl(t.GetTURL(),params)).get();
    }

    private String addTApi(T t, String jsonEntities,String... params) throws MalformedURLException {
        // POST with a JSON body on the item URL, used by addT.
        return ApiClient.getInstanceWithBody(ApiHelper.formatUrl(t.GetTURL(),params), jsonEntities).postJson();
    }

    private String addListTApi(T t,String jsonEntities,String... params) throws MalformedURLException {
        // POST with a JSON body on the list URL, used by addTList.
        return ApiClient.getInstanceWithBody(ApiHelper.formatUrl(t.GetListTURL(),params), jsonEntities).postJson();
    }

    private String updateTApi(T t, String jsonEntities,String... params) throws MalformedURLException {
        // PUT with a JSON body on the item URL, used by updateT.
        return ApiClient.getInstanceWithBody(ApiHelper.formatUrl(t.GetTURL(),params), jsonEntities).put();
    }
    private String updateTByPatchApi(T t, String jsonEntities,String... params) throws MalformedURLException {
        // PATCH with a JSON body on the item URL, used by updateTByPatch.
        return ApiClient.getInstanceWithBody(ApiHelper.formatUrl(t.GetTURL(),params), jsonEntities).patch();
    }
    private String updateTListApi(T t, String jsonEntities,String... params) throws MalformedURLException {
        // PUT with a JSON body on the list URL, used by updateTList.
        return ApiClient.getInstanceWithBody(ApiHelper.formatUrl(t.GetListTURL(),params), jsonEntities).put();
    }

    private String deleteTApi(T t,String... params) throws MalformedURLException {
        // DELETE without a body on the item URL, used by deleteT.
        return ApiClient.getInstance(ApiHelper.formatUrl(t.GetTURL(),params)).delete();
    }

    private String deleteTListApi(T t,String... params) throws MalformedURLException {
        // DELETE without a body on the list URL, used by deleteTList.
        return ApiClient.getInstance(ApiHelper.formatUrl(t.GetListTURL(),params)).delete();
    }

    private String deleteTBodyApi(T t, String jsonEntities,String... params) throws MalformedURLException {
        // DELETE with a JSON body on the item URL, used by deleteBodyT; unlike deleteTApi, it is
        // built with getInstanceWithBody.
        return ApiClient.getInstanceWithBody(ApiHelper.formatUrl(t.GetTURL(), params), jsonEntities).delete();
    }
}
