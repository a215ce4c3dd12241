package com.redbend.client;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.fenlaro.handler.DownloadedHandler;
import com.fenlaro.handler.ErrorHandler;
import com.fenlaro.handler.FenlaroConfirmHandler;
import com.fenlaro.handler.FlowEndHandler;
import com.fenlaro.handler.FlowResetHandler;
import com.fenlaro.handler.ResumeHandler;
import com.redbend.app.Event;
import com.redbend.app.EventHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the client service of the Red Bend device-management client library (not to be
 * had), the host of the app's com.fenlaro handlers: it registers each handler for the events it
 * takes, and each event intent it receives (from the device-management flow, or the app's own
 * answers such as DMA_MSG_FENLARO_ACCEPT) is handed with its variables to a new instance of the
 * handler of its name; an event no handler takes is only logged.
 */
public class BasicService extends Service {
    private static final String TAG = "BasicService";
    private final Map<String, Class<? extends EventHandler>> handlers = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        handlers.put("DMA_MSG_FENLARO_DL_CONFIRM_UI", FenlaroConfirmHandler.class);
        handlers.put("DMA_MSG_FENLARO_DOWNLOADED", DownloadedHandler.class);
        handlers.put("DMA_MSG_FENLARO_RESUME", ResumeHandler.class);
        handlers.put("DMA_MSG_FENLARO_FLOW_RESET", FlowResetHandler.class);
        handlers.put("DMA_MSG_FENLARO_FLOW_END", FlowEndHandler.class);
        handlers.put("DMA_MSG_DNLD_FAILURE", ErrorHandler.class);
        handlers.put("DMA_MSG_FENLARO_ERROR", ErrorHandler.class);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Class<? extends EventHandler> handler = intent == null ? null : handlers.get(intent.getAction());
        if (handler == null) {
            Log.i(TAG, "no handler for " + (intent == null ? null : intent.getAction()));
            return START_NOT_STICKY;
        }
        try {
            handler.getConstructor(Context.class).newInstance(this).handle(new Event(intent));
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "cannot make " + handler.getName(), e);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
