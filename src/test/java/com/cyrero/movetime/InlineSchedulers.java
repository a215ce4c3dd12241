package com.cyrero.movetime;

import rx.Scheduler;
import rx.android.plugins.RxAndroidPlugins;
import rx.android.plugins.RxAndroidSchedulersHook;
import rx.android.schedulers.AndroidSchedulers;
import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

/** Runs RxJava's io and main-thread work inline, so each call has finished on return. */
public final class InlineSchedulers {
    private InlineSchedulers() {
    }

    public static void install() {
        RxJavaHooks.setOnIOScheduler(s -> Schedulers.immediate());
        // The app has already taken its main-thread scheduler at start: reset the hooks, then AndroidSchedulers.
        RxAndroidPlugins.getInstance().reset();
        RxAndroidPlugins.getInstance().registerSchedulersHook(new RxAndroidSchedulersHook() {
            @Override
            public Scheduler getMainThreadScheduler() {
                return Schedulers.immediate();
            }
        });
        AndroidSchedulers.reset();
    }

    public static void reset() {
        RxJavaHooks.reset();
        RxAndroidPlugins.getInstance().reset();
    }
}
