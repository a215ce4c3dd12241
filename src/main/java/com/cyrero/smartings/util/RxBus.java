/*
 * Process-wide event bus that keeps lists of PublishSubjects keyed by an arbitrary type object.
 * Each register call adds a fresh subject to its key's list and returns it. post pushes the event
 * into every subject under the key, and unregister removes one subject by identity and drops the
 * key once TextUtil reports the list empty. Subjects are hot, so only subscribers present at post
 * time receive an event.
 */
package com.cyrero.smartings.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import rx.Observable;
import rx.subjects.Subject;

public class RxBus {

    private static RxBus instance;
    public static boolean DEBUG = false;

    private static final String TAG = RxBus.class.getSimpleName();
    private ConcurrentHashMap<Object, List<Subject>> subjectMapper = new ConcurrentHashMap<>();

    /**
     * Lazily created singleton, synchronized so that two threads cannot create separate instances.
     */
    public static synchronized RxBus get() {
        if (null == instance) {
            instance = new RxBus();
        }
        return instance;
    }

    private RxBus() {
    }

    public Observable<BusWrapEntity> register(BusWrapEntity busEvent) {
        List<Subject> subjectList = subjectMapper.get(busEvent.getType());
        if (null == subjectList) {
            subjectList = new ArrayList<>();
            subjectMapper.put(busEvent.getType(), subjectList);
        }
        rx.subjects.PublishSubject<BusWrapEntity> subject = rx.subjects.PublishSubject.create();
        subjectList.add(subject);

        if (DEBUG) Log.d(TAG, "[register]subjectMapper: " + subjectMapper);
        return subject;
    }

    public <T> Observable<T> register(Object type, Class<T> clazz) {
        List<rx.subjects.Subject> subjectList = subjectMapper.get(type);
        if (null == subjectList) {
            subjectList = new ArrayList<>();
            subjectMapper.put(type, subjectList);
        }
        rx.subjects.PublishSubject<T> subject = rx.subjects.PublishSubject.create();
        subjectList.add(subject);

        if (DEBUG) Log.d(TAG, "[register]subjectMapper: " + subjectMapper);
        return subject;
    }

    public void unregister(BusWrapEntity busEvent, Observable observable) {
        List<Subject> subjectList = subjectMapper.get(busEvent.getType());
        if (null != subjectList) {
            // Removal depends on the caller passing back the exact Observable that register
            // returned; any other instance leaves the list unchanged.
            subjectList.remove(observable);
            if (TextUtil.isEmpty(subjectList))
                subjectMapper.remove(busEvent.getType());
        }

        if (DEBUG) Log.d(TAG, "[unregister]subjectMapper: " + subjectMapper);
    }

    public void unregister(Object type, Observable observable) {
        List<Subject> subjectList = subjectMapper.get(type);
        if (null != subjectList) {
            subjectList.remove(observable);
            if (TextUtil.isEmpty(subjectList))
                subjectMapper.remove(type);
        }

        if (DEBUG) Log.d(TAG, "[unregister]subjectMapper: " + subjectMapper);
    }

    public void post(Object msg) {
        // Uses the event's fully qualified class name as the key, so listeners must register with
        // that same String to receive it.
        post(msg.getClass().getName(), msg);
    }

    public void post(BusWrapEntity busEvent) {
        List<Subject> subjectList = subjectMapper.get(busEvent.getType());
        if (!TextUtil.isEmpty(subjectList)) {
            // Iterates over a copy, so a subscriber that registers or unregisters during onNext
            // does not disturb this loop.
            for (Subject subject : new ArrayList<>(subjectList)) {
                subject.onNext(busEvent);
            }
        }

        if (DEBUG) Log.d(TAG, "[send]subjectMapper: " + subjectMapper);
    }

    public void post(Object type, Object event) {
        List<Subject> subjectList = subjectMapper.get(type);
        if (!TextUtil.isEmpty(subjectList)) {
            for (Subject subject : new ArrayList<>(subjectList)) {
                subject.onNext(event);
            }
        }

        if (DEBUG) Log.d(TAG, "[send]subjectMapper: " + subjectMapper);
    }
}
