/*
 * The constructor registers a receiver for the take-picture broadcast at once, so release must be
 * called to unregister it. Each broadcast calls start, which posts the shutter on the main looper
 * after delayMs. The shutter then calls every listener's onTakePicture. cancel removes the pending
 * shutter and calls onCancel instead.
 */
package com.cyrero.movetime.wifiwatch.smartband2.camera.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.cyrero.movetime.wifiwatch.smartband2.util.ReceiverUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The remote shutter: a take-picture command from the watch (the cameratakepicture broadcast)
 * starts a countdown of the set delay, after which the listeners take the picture. A command
 * during the countdown is ignored.
 */
public class RemoteController {

    public interface RemoteControllerListener {
        void onTakePicture();

        void onCancel();
    }

    private static final String ACTION_TAKE_PICTURE = "com.jrdcom.remotecontrol.cameratakepicture";

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so a listener may add listeners or release the controller while a loop is
     * calling listeners.
     */
    private final List<RemoteControllerListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * 0 until setDelay is called; with 0 the shutter runs on the next pass of the main looper.
     */
    private long delayMs;
    private boolean busy;
    private boolean registered;

    private final Runnable shutter = new Runnable() {
        @Override
        public void run() {
            // Cleared before the listeners run, so a listener may start a new countdown.
            busy = false;
            for (RemoteControllerListener l : listeners) {
                l.onTakePicture();
            }
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            start();
        }
    };

    public RemoteController(RemoteCamera camera) {
        this.context = camera;
        ReceiverUtil.registerAppReceiver(camera, receiver, new IntentFilter(ACTION_TAKE_PICTURE));
        registered = true;
    }

    /** The countdown in milliseconds, as text. */
    public void setDelay(String ms) {
        // Throws NumberFormatException for text that is not a whole number, and the old delay
        // stays.
        delayMs = Long.parseLong(ms.trim());
    }

    public void addListener(RemoteControllerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Starts the countdown unless one is running. */
    public void start() {
        if (busy) {
            return;
        }
        busy = true;
        handler.postDelayed(shutter, delayMs);
    }

    public boolean isBusy() {
        return busy;
    }

    public void cancel() {
        if (!busy) {
            return;
        }
        // Removing the posted shutter is what stops the picture; listeners hear onCancel only when
        // a countdown was running.
        handler.removeCallbacks(shutter);
        busy = false;
        for (RemoteControllerListener l : listeners) {
            l.onCancel();
        }
    }

    public void release() {
        handler.removeCallbacks(shutter);
        busy = false;
        listeners.clear();
        // Prevents a second unregister, which would throw IllegalArgumentException, when release
        // is called again.
        if (registered) {
            context.unregisterReceiver(receiver);
            registered = false;
        }
    }
}
