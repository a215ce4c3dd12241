/*
 * Routes band commands to the watch, either directly over BLE in the process whose pid was
 * recorded or through the bound CoreService over binder from any other process. The constructor
 * registers each BandCommand that has a positive group and subCommand as a BleCommand with this
 * object as its handler, starts the command thread and binds the service. Results come back two
 * ways: BLE results arrive through handle, and service results arrive through
 * ResponseCallback.onData and onStatus. Both routes end in BandCommand.dispatch. Out-of-process
 * callbacks wait in pendingCallbacks, keyed by the service's request id and guarded by
 * pendingLock, until the matching onStatus arrives. processId starts at 0, so sendCommand uses the
 * service path until refreshProcessId records the current pid.
 */
package com.cyrero.movetime.wifiwatch.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.SparseArray;

import com.cyrero.movetime.wifiwatch.common.BandProtocol.BandCommand;
import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.movetime.wifiwatch.smartband2.ble.BleCmdManager;
import com.cyrero.movetime.wifiwatch.smartband2.ble.BleCmdManager.CommandResultListener;
import com.cyrero.movetime.wifiwatch.smartband2.ble.BleCommand;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;

public class CommandManager implements ServiceConnection, BleCommand.CommandHandler {

    private final boolean V = false;
    private static final String TAG = "JRDApp/Manager";
    /**
     * Lazily created by getInstance with the application context, so it lives as long as the app
     * process.
     */
    private static CommandManager instance;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; it stays null until the bind
     * completes, and sendCommand checks it before every remote call.
     */
    private IService remoteService;
    private Context context;
    private final HandlerThread commandThread;
    private final Handler commandHandler;
    /**
     * One stub instance is used for both register and unregister, so the service can match the two
     * calls to the same binder.
     */
    private ResponseCallback responseCallback = new ResponseCallback();
    private int processId;
    /**
     * Created on the first out-of-process send that gets a non-negative id; read and changed only
     * while pendingLock is held.
     */
    private SparseArray<CommandCallback> pendingCallbacks;
    private final Object pendingLock = new Object();

    /**
     * Records the current pid; afterwards sendCommand in this process takes the direct BLE path
     * instead of the binder path.
     */
    protected void refreshProcessId() {
        processId = android.os.Process.myPid();
    }


    private void bindCommandService() {
        // BIND_AUTO_CREATE starts CoreService if it is not running; the connection callbacks are
        // delivered to this object.
        context.bindService(new Intent(context, CoreService.class), this, Context.BIND_AUTO_CREATE);
    }

    public static synchronized CommandManager getInstance() {

        if (instance == null) {
            instance = new CommandManager(WifiWatchApp.getApplication().getApplicationContext());
        }
        return instance;
    }


    public CommandManager(Context context) {

        // Runs before context is assigned; registration needs only BandProtocol and this handler.
        registerCommands();
        this.context = context;
        commandThread = new HandlerThread("JRDCommandManager");
        // The thread must be started before getLooper, because getLooper returns a looper only for
        // a running HandlerThread.
        commandThread.start();

        commandHandler = new CommandHandler(commandThread.getLooper());
        bindCommandService();
    }

    private void registerCommands() {
        for (BandCommand bandCommand : BandProtocol.BandCommand.values()) {
            // Only commands with both a positive group and a positive subCommand become BLE
            // commands; those with either value at 0 or below are left out.
            if (bandCommand.group > 0 && bandCommand.subCommand > 0) {
                final BleCommand command = new BleCommand(bandCommand.name(), bandCommand.group, bandCommand.subCommand,
                        bandCommand.isEnabled(), bandCommand.isStartCommand(), bandCommand.getTypeId());
                command.setHandler(this);
                BleCommand.register(command);
            }
        }
    }


    @Override
    public boolean handle(int group, int subCommand, long requestId, int resultCode, byte[] data) {

        // There is no break, so every enum entry with the same group and subCommand pair gets the
        // data. The method returns true even when nothing matched.
        for (BandCommand bandCommand : BandProtocol.BandCommand.values()) {
            if (group == bandCommand.group && subCommand == bandCommand.subCommand) {
                bandCommand.dispatch(requestId, resultCode, data);
            }
        }
        return true;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        Logger.verbose(TAG, "onServiceConnected " + componentName);
        remoteService = IService.Stub.asInterface(iBinder);
        try {
            // Registering the callback makes the service push results to onData and onStatus; any
            // failure is only logged, and remoteService stays set.
            remoteService.registerCallback(responseCallback);
        } catch (RemoteException e) {
            Logger.warn(TAG, "", e);
        } catch (Exception e) {
            Logger.warn(TAG, "", e);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        Logger.verbose(TAG, "onServiceDisconnected " + componentName);
        try {
            // remoteService may already be unusable here, so every exception is caught before the
            // field is cleared.
            remoteService.unregisterCallback(responseCallback);
        } catch (Exception e) {
            Logger.warn(TAG, "", e);
        }
        remoteService = null;
    }

    /**
     * In-process, watch type 4 prefers the MTK path when the command has a label; 1 and 2 go to
     * BLE; any other type fails the callback. Out of process, the service's request id keys the
     * callback until onStatus arrives. A missing service or negative id fails it at once with
     * errorCode 1. Every path returns 0 here, even when sendBleCommand produced an id.
     */
    public int sendCommand(BandCommand command, byte[] data, final CommandCallback callback) {
        if (processId == android.os.Process.myPid()) {
            int watchType = BtStateManager.getInstance().getWatchType();
            switch (watchType) {
                case 4:
                    if (command.label != null) {
                        return sendMtkCommand(command, data, callback);
                    } else {
                        return sendBleCommand(command, data, callback);
                    }
                // Falls through, so type 1 takes the same BLE path as type 2.
                case 1:

                case 2:
                    return sendBleCommand(command, data, callback);
                default:
                    Logger.debug(TAG, "sendCommand " + command.name() + " not send : getWatchType=" + watchType);
                    notifyResult(callback, false);
                    return 0;
            }
        } else {
            // Stays -1 when there is no service or the call throws, which makes the callback fail
            // below with errorCode 1.
            int requestId = -1;
            // The send and the put happen under the same lock that onStatus takes, so a status for
            // the new id waits until its callback has been stored.
            synchronized (pendingLock) {
                try {
                    if (remoteService != null) {
                        // The enum ordinal serves as the command id across the binder; onData maps
                        // it back by ordinal, so both sides need the same enum order.
                        requestId = remoteService.sendData(command.ordinal(), data);
                    }
                    Logger.verbose(TAG, "mService sendCommand send " + requestId);
                } catch (RemoteException e) {
                    Logger.warn(TAG, "", e);
                } catch (Exception e) {
                    Logger.warn(TAG, "", e);
                }
                if (callback != null) {
                    if (requestId >= 0) {
                        if (pendingCallbacks == null) {
                            pendingCallbacks = new SparseArray<CommandCallback>();
                        }
                        pendingCallbacks.put(requestId, callback);
                    } else {
                        callback.onFailure(requestId, 1);
                    }
                }
            }
        }
        return 0;
    }

    public int sendMtkCommand(BandCommand command, byte[] data, CommandCallback callback) {
        // With no label, the callback fails at once with requestId 0 and errorCode 0.
        if (command.label == null) {
            Logger.debug(TAG, "sendMTKCommand " + command.name() + " not send: mControllerTag=" + null);
            notifyResult(callback, false);
            return 0;
        } else {
            boolean ret = false;
            if (ret == false) {
                notifyResult(callback, false);
            }
            Logger.info(TAG, "sendMTKCommand " + command.name() + " ret = " + ret);
            return 0;
        }
    }

    /**
     * Success is posted to the command thread 100 ms later and reports request id 0. Failure is
     * delivered right away on the caller's thread as onFailure(0, 0).
     */
    void notifyResult(final CommandCallback callback, boolean result) {
        if (callback != null) {
            if (result) {
                commandHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(0);
                    }
                }, 100);
            } else {
                callback.onFailure(0, 0);
            }
        }
    }

    /**
     * Wraps the CommandCallback in a BleCmdManager listener that forwards both outcomes unchanged.
     * It returns the callback's hashCode as a local id, or 0 when there is no callback, in which
     * case no listener is passed.
     */
    public int sendBleCommand(BandCommand command, byte[] data, final CommandCallback callback) {

        CommandResultListener resultListener = null;
        int requestId = 0;
        if (callback != null) {

            resultListener = new CommandResultListener() {
                @Override
                public void onSuccess(long requestId) {
                    callback.onSuccess(requestId);
                }

                @Override
                public void onFailure(long requestId, int errorCode) {
                    callback.onFailure(requestId, errorCode);
                }
            };
            requestId = callback.hashCode();
        }
        // Looks up the BleCommand by the enum name, the same name that registerCommands registered
        // it under.
        BleCmdManager.getInstance().sendCommand(BleCommand.fromName(command.name()), data, resultListener);
        return requestId;
    }

    /**
     * Passes a null callback, so the service path stores nothing in pendingCallbacks and no
     * failure is reported.
     */
    public long sendCommandNoCallback(BandCommand command, byte[] data) {
        return sendCommand(command, data, null);
    }

    /**
     * Exists only to give notifyResult a Handler bound to the command thread's looper.
     */
    class CommandHandler extends Handler {
        CommandHandler(Looper looper) {
            super(looper);
        }
    }

    class ResponseCallback extends IServiceCallback.Stub {

        @Override
        public void onData(int commandIndex, int resultCode, byte[] bytes) throws RemoteException {
            // Unsolicited service data is dispatched with request id 0 to the command whose
            // ordinal equals commandIndex.
            for (BandCommand command : BandCommand.values()) {
                if (command.ordinal() == commandIndex) {
                    command.dispatch(0, resultCode, bytes);
                }
            }
        }

        @Override
        public void onStatus(int requestId, int resultId, int errorCode) throws RemoteException {
            Logger.verbose(TAG, "onSendCallback " + requestId + " " + resultId + " " + errorCode);
            synchronized (pendingLock) {
                // Negative ids are ignored. A matching entry is removed after its callback runs,
                // so a second status for the same id finds nothing.
                if (pendingCallbacks != null && requestId >= 0) {
                    final CommandCallback callback = pendingCallbacks.get(requestId);
                    Logger.verbose(TAG, "onSendCallback " + callback);
                    if (callback != null) {
                        // errorCode 0 means success. resultId, not requestId, is what the callback
                        // receives, and callbacks run while pendingLock is held.
                        if (errorCode == 0) {
                            callback.onSuccess(resultId);
                        } else {
                            callback.onFailure(resultId, errorCode);
                        }
                    }
                    pendingCallbacks.remove(requestId);
                }
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /**
     * Receives the outcome of one command send; the ids passed depend on the path taken, as
     * described in sendCommand and notifyResult.
     */
    public interface CommandCallback {
        public void onSuccess(long requestId);

        public void onFailure(long requstId, int errorCode);
    }
}
