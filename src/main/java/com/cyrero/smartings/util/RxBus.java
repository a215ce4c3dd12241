package com.cyrero.smartings.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import rx.a_2;
import rx.f.b_2;

public class RxBus {

    private static RxBus instance;
    public static boolean DEBUG = false;

    private static final String TAG = RxBus.class.getSimpleName();
    private ConcurrentHashMap<Object, List<b_2>> subjectMapper = new ConcurrentHashMap<>();

    public static synchronized RxBus get() {
        if (null == instance) {
            instance = new RxBus();
        }
        return instance;
    }

    private RxBus() {
    }

    /**
     * Each call adds a new entry under the event's type, so one type can have many receivers. Each
     * receiver is delivered to in registration order.
     */
    public a_2<BusWrapEntity> register(BusWrapEntity busEvent) {
        List<b_2> subjectList = subjectMapper.get(busEvent.getType());
        if (null == subjectList) {
            subjectList = new ArrayList<>();
            subjectMapper.put(busEvent.getType(), subjectList);
        }
        rx.f.a_2<BusWrapEntity> subject = rx.f.a_2.b();
        subjectList.add(subject);

        if (DEBUG) Log.d(TAG, "[register]subjectMapper: " + subjectMapper);
        return subject;
    }

    public <T> a_2<T> register(Object type, Class<T> clazz) {
        List<rx.f.b_2> subjectList = subjectMapper.get(type);
        if (null == subjectList) {
            subjectList = new ArrayList<>();
            subjectMapper.put(type, subjectList);
        }
        rx.f.a_2<T> subject = rx.f.a_2.b();
        subjectList.add(subject);

        if (DEBUG) Log.d(TAG, "[register]subjectMapper: " + subjectMapper);
        return subject;
    }

    /**
     * The map entry is dropped once its list is empty, so post finds nothing to deliver to instead
     * of iterating an empty list.
     */
    public void unregister(BusWrapEntity busEvent, a_2 observable) {
        List<b_2> subjectList = subjectMapper.get(busEvent.getType());
        if (null != subjectList) {
            subjectList.remove(observable);
            if (TextUtil.isEmpty(subjectList))
                subjectMapper.remove(busEvent.getType());
        }

        if (DEBUG) Log.d(TAG, "[unregister]subjectMapper: " + subjectMapper);
    }

    public void unregister(Object type, a_2 observable) {
        List<b_2> subjectList = subjectMapper.get(type);
        if (null != subjectList) {
            subjectList.remove(observable);
            if (TextUtil.isEmpty(subjectList))
                subjectMapper.remove(type);
        }

        if (DEBUG) Log.d(TAG, "[unregister]subjectMapper: " + subjectMapper);
    }

    /**
     * The key is the class name string, so receivers must register with msg.getClass().getName().
     * Registering with the Class object itself will never match.
     */
    public void post(Object msg) {
        post(msg.getClass().getName(), msg);
    }

    public void post(BusWrapEntity busEvent) {
        List<b_2> subjectList = subjectMapper.get(busEvent.getType());
        if (!TextUtil.isEmpty(subjectList)) {
            for (b_2 subject : subjectList) {
                subject.a(busEvent);
            }
        }

        if (DEBUG) Log.d(TAG, "[send]subjectMapper: " + subjectMapper);
    }

    public void post(Object type, Object event) {
        List<b_2> subjectList = subjectMapper.get(type);
        if (!TextUtil.isEmpty(subjectList)) {
            for (b_2 subject : subjectList) {
                subject.a(event);
            }
        }

        if (DEBUG) Log.d(TAG, "[send]subjectMapper: " + subjectMapper);
    }
}
