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
 * camera's mode, or state 1 when the camera can't be reached). The watch's shutter and mode
 * commands go to the service as camera commands, each followed by the status read the service
 * waits for before it takes another: the mode's answer goes back as SEND_SET_MODE_RESULT
 * [state, mode], the shutter's (recording or stopped) as [state, 1 or 0] in the result frame of
 * the camera's current mode.
 */
public class GoProTask extends Task {
    private static final String TAG = "GoProTask";
    // GoProService's message codes
    private static final int MSG_REGISTER_CLIENT = 65280;
    private static final int MSG_CHECK_GOPRO_WIFI = 65026;
    private static final int GET_GOPRO_STATUS = 65024;
    private static final int GOPRO_WIFI_EVENT = 65281;
    private static final int GOPRO_STATE_VALUE = 65282;
    private static final int GOPRO_RECORDING_STATE = 65283;
    private static final int GOPRO_TAKE_PHOTO_STATE = 65284;
    private static final int GOPRO_STOP_RECORDING = 65285;
    // GoProService's camera commands: the shutter, and the camera mode (256 + mode)
    private static final int START_VIDEO_RECORD = 513;
    private static final int STOP_VIDEO_RECORD = 512;
    private static final int SET_CAMERA_MODE = 256;
    // the result frames of the camera's modes: 0 video, 1 photo, 2 burst, 3 time lapse
    private static final BandProtocol.BandCommand[] MODE_RESULTS = {BandProtocol.BandCommand.SEND_VIDEO_RESULT,
            BandProtocol.BandCommand.SEND_PHOTO_RESULT, BandProtocol.BandCommand.SEND_BURST_RESULT,
            BandProtocol.BandCommand.SEND_TIMELAPSE_RESULT};

    private Messenger service;
    private boolean bound;
    private boolean checkingWifi;
    private boolean starting;
    private int mode;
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
    protected void onCreate(Context context) {
        super.onCreate(context);
        BandProtocol.BandCommand.START_GOPRO_SERVICE.registerCallback(new BandProtocol.DataListener() {
            @Override
            public boolean onReceive(long reqId, int errorCode, byte[] data) {
                Logger.info(TAG, "start GoPro service, bound: " + (service != null));
                starting = true;
                if (service == null) {
                    bound = true;
                    context.bindService(new Intent(context, GoProService.class), connection, Context.BIND_AUTO_CREATE);
                } else {
                    checkWifi();
                }
                return true;
            }
        });
        BandProtocol.BandCommand.TRIGGER_SHUTTER.registerCallback((reqId, errorCode, data) -> command(START_VIDEO_RECORD));
        BandProtocol.BandCommand.STOP_SHUTTER.registerCallback((reqId, errorCode, data) -> command(STOP_VIDEO_RECORD));
        BandProtocol.BandCommand.SET_MODE.registerCallback((reqId, errorCode, data) -> command(SET_CAMERA_MODE + data[0]));
    }

    @Override
    public void run() {
        update();
    }

    @Override
    protected void onDestroy() {
        if (bound) {
            context.unbindService(connection);
            bound = false;
            service = null;
        }
        super.onDestroy();
    }

    private void checkWifi() {
        checkingWifi = true;
        send(MSG_CHECK_GOPRO_WIFI);
    }

    /** Sends the camera command, then the status read after which the service takes the next one. */
    private boolean command(int command) {
        Logger.info(TAG, "camera command " + command + ", bound: " + (service != null));
        if (service != null) {
            send(command);
            send(GET_GOPRO_STATUS);
        }
        return true;
    }

    private boolean onReply(Message msg) {
        if (msg.what == GOPRO_WIFI_EVENT && checkingWifi) {
            // The phone is on the camera's Wi-Fi: read the camera's status.
            checkingWifi = false;
            send(GET_GOPRO_STATUS);
        } else if (msg.what == GOPRO_STATE_VALUE) {
            checkingWifi = false;
            if (msg.arg1 == 0 && msg.arg2 >= 0 && msg.arg2 < MODE_RESULTS.length) {
                mode = msg.arg2;
            }
            if (starting) {
                starting = false;
                CommandManager.getInstance().sendCommandNoCallback(BandProtocol.BandCommand.START_GOPRO_SERVICE_RESULT,
                        new byte[]{(byte) msg.arg1, (byte) msg.arg2});
            }
        } else if (msg.what == GOPRO_TAKE_PHOTO_STATE) {
            if (msg.arg2 >= 0 && msg.arg2 < MODE_RESULTS.length) {
                mode = msg.arg2;
            }
            CommandManager.getInstance().sendCommandNoCallback(BandProtocol.BandCommand.SEND_SET_MODE_RESULT,
                    new byte[]{(byte) msg.arg1, (byte) msg.arg2});
        } else if (msg.what == GOPRO_RECORDING_STATE || msg.what == GOPRO_STOP_RECORDING) {
            CommandManager.getInstance().sendCommandNoCallback(MODE_RESULTS[mode],
                    new byte[]{(byte) msg.arg1, (byte) (msg.what == GOPRO_RECORDING_STATE ? 1 : 0)});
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
