package com.cyrero.movetime.wifiwatch.smartband2.gopro;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.cyrero.movetime.wifiwatch.common.BandProtocol;
import com.cyrero.movetime.wifiwatch.common.CommandManager;
import com.cyrero.movetime.wifiwatch.common.Task;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;

/**
 * The watch's GoPro request (START_GOPRO_SERVICE): binds GoProService as its client, has it check
 * the camera's Wi-Fi, then read the camera's status, and answers the watch with
 * START_GOPRO_SERVICE_RESULT [state, param] of the service's status reply (state 0 and the
 * camera's mode, or state 1 when the camera can't be reached).
 */
public class GoProTask extends Task {
    private static final String TAG = "GoProTask";
    // GoProService's message codes
    private static final int MSG_REGISTER_CLIENT = 65280;
    private static final int MSG_CHECK_GOPRO_WIFI = 65026;
    private static final int GET_GOPRO_STATUS = 65024;
    private static final int GOPRO_WIFI_EVENT = 65281;
    private static final int GOPRO_STATE_VALUE = 65282;

    private Messenger service;
    private boolean checkingWifi;
    private final Messenger replies = new Messenger(new Handler(Looper.getMainLooper(), this::onReply));

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = new Messenger(binder);
            send(MSG_REGISTER_CLIENT);
            checkWifi();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    @Override
    protected void onCreate2(Context context) {
        super.onCreate2(context);
        BandProtocol.BandCommand.START_GOPRO_SERVICE.registerCallback(new BandProtocol.DataListener() {
            @Override
            public boolean onReceive2(long reqId, int errorCode, byte[] data) {
                Logger.info(TAG, "start GoPro service, bound: " + (service != null));
                if (service == null) {
                    context.bindService(new Intent(context, GoProService.class), connection, Context.BIND_AUTO_CREATE);
                } else {
                    checkWifi();
                }
                return true;
            }
        });
    }

    @Override
    public void run() {
        update2();
    }

    @Override
    protected void onDestroy() {
        if (service != null) {
            context.unbindService(connection);
            service = null;
        }
        super.onDestroy();
    }

    private void checkWifi() {
        checkingWifi = true;
        send(MSG_CHECK_GOPRO_WIFI);
    }

    private boolean onReply(Message msg) {
        if (msg.what == GOPRO_WIFI_EVENT && checkingWifi) {
            // The phone is on the camera's Wi-Fi: read the camera's status.
            checkingWifi = false;
            send(GET_GOPRO_STATUS);
        } else if (msg.what == GOPRO_STATE_VALUE) {
            checkingWifi = false;
            CommandManager.getInstance().sendCommandNoCallback(BandProtocol.BandCommand.START_GOPRO_SERVICE_RESULT,
                    new byte[]{(byte) msg.arg1, (byte) msg.arg2});
        }
        return true;
    }

    private void send(int what) {
        Message msg = Message.obtain(null, what);
        msg.replyTo = replies;
        try {
            service.send(msg);
        } catch (RemoteException e) {
            Logger.warn(TAG, "GoProService gone", e);
        }
    }
}
