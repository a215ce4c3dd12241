/*
 * Process-wide bus that keeps one PublishSubject per module key and delivers BusEventLite events
 * to subscriber actions on the Android main thread. register looks up or creates the module's
 * subject and subscribes the action. post routes an event by its module string, and unregister
 * cancels a subscription, then prunes subjects left without observers. An event posted to a module
 * that has no subject is dropped.
 */
package com.cyrero.smartings.util;

import android.util.Log;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import rx.Observable;
import rx.subjects.Subject;
import rx.Subscription;

public class RxBusLite {

    private static RxBusLite instance;

    /**
     * Default sub-module for events built without one.
     */
    public static final String EMPTY_MSG = "@NULL";

    public static final String MAP_MODULE_MSG = "MAP";
    public static final String DEVICE_MODULE_MSG = "DEVICE";
    public static final String CONTACT_MODULE_MSG = "CONTACT";
    public static final String ACCOUNT_MODULE_MSG = "ACCOUNT";
    public static final String IDENTITY_MODULE_MSG = "IDENTITY";

    public static boolean DEBUG = false;

    private static final String TAG = RxBusLite.class.getSimpleName();
    @SuppressWarnings("rawtypes")
    private ConcurrentHashMap<Object, Subject> subjectMapper = new ConcurrentHashMap<>();

    public static synchronized RxBusLite get() {
        if (null == instance) {
            instance = new RxBusLite();
        }
        return instance;
    }

    private RxBusLite() {
    }

    public Subscription register(String module, rx.functions.Action1<BusEventLite> action) {
        return this.<BusEventLite>register(module).subscribe(action);
    }

    /**
     * All registrations for a module share one subject, unlike RxBus, which creates one per call.
     * Each returned chain buffers events without limit while a subscriber lags, then hands
     * delivery to the main thread, so actions run asynchronously there even for events posted from
     * the main thread.
     */
    private <T> Observable<T> register(Object module) {
        @SuppressWarnings("unchecked")
        Subject<T, T> subject = subjectMapper.get(module);
        if (null == subject) {
            subject = rx.subjects.PublishSubject.create();
            subjectMapper.put(module, subject);

        }
        if (DEBUG) Log.d(TAG, "[register]subjectMapper: " + subjectMapper);

        return subject.onBackpressureBuffer().observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());

    }

    public void unregister(Subscription subscription) {

        // Unsubscribing first lets hasObservers report false for a module whose last subscriber
        // this was. The sweep can also remove other modules' empty subjects, and a later register
        // recreates them.
        subscription.unsubscribe();
        // drop every subject that no longer has observers
        Iterator<Map.Entry<Object, Subject>> iter = subjectMapper.entrySet().iterator();
        while (iter.hasNext()) {

            Map.Entry<Object, Subject> next = iter.next();
            Subject value = next.getValue();
            if (!value.hasObservers()) {
                Object key = next.getKey();
                if (DEBUG) Log.d(TAG, "[unregister] " + key);
                iter.remove();
            }
        }

    }

    /**
     * Routing uses only the module; the sub-module and data travel inside the event for the
     * subscriber to inspect.
     */
    public void post(BusEventLite event) {

        @SuppressWarnings("unchecked")
        Subject<BusEventLite, BusEventLite> subject = subjectMapper.get(event.getModule());
        if (null != subject) {
            subject.onNext(event);
        }

        if (DEBUG) Log.d(TAG, "[send]subjectMapper: " + subjectMapper);
    }

    /**
     * Convenience wrappers that set the module and pass type through as the sub-module.
     */
    public void postMapMessage(String type, Object msg) {
        post(new BusEventLite(MAP_MODULE_MSG, type, msg));
    }

    public void postAccountMessage(String type, Object msg) {
        post(new BusEventLite(ACCOUNT_MODULE_MSG, type, msg));
    }

    public void postContactMessage(String type, Object msg) {
        post(new BusEventLite(CONTACT_MODULE_MSG, type, msg));
    }

    public void postDeviceMessage(String type, Object msg) {
        post(new BusEventLite(DEVICE_MODULE_MSG, type, msg));
    }

    /**
     * Carries a module, sub-module and payload; the setters let a caller change any of them after
     * construction, including the module that post later uses for routing.
     */
    public static class BusEventLite {
        public BusEventLite(String module) {
            this(module, EMPTY_MSG, null);
        }

        /**
         * module is the key used for routing; the sub-module defaults to EMPTY_MSG.
         */
        public BusEventLite(String module, Object data) {
            this(module, EMPTY_MSG, data);
        }

        public BusEventLite(String module, String subModule, Object data) {
            this.mModule = module;
            this.mSubModule = subModule;
            this.mData = data;
        }

        private String mModule;
        private String mSubModule;
        private Object mData;

        public String getModule() {
            return mModule;
        }

        public void setModule(String module) {
            this.mModule = module;
        }

        public String getSubModule() {
            return mSubModule;
        }

        public void setSubModule(String subModule) {
            this.mSubModule = subModule;
        }

        public Object getData() {
            return mData;
        }

        public void setData(Object data) {
            this.mData = data;
        }
    }
}
