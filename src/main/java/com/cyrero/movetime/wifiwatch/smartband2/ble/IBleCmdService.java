/*
 * Defines the binder contract between BleCmdService and its clients. A client turns the service's
 * IBinder into an IBleCmdService with Stub.asInterface, which returns the service object itself
 * within one process and a Proxy otherwise. Each Proxy method packs a call into a Parcel under a
 * numbered transaction code. Stub.onTransact unpacks it by the same code, runs the service's
 * method and writes the reply. Both sides must agree on the descriptor, the codes and the order of
 * values in each Parcel.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ble;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder of BleCmdService: the link state (BleDeviceChecker.stateName codes), state callbacks and
 * a few queries. Written by hand in the shape an AIDL compiler gives.
 */
public interface IBleCmdService extends IInterface {

    abstract class Stub extends Binder implements IBleCmdService {
        /**
         * Interface token written first in every request and checked by enforceInterface; a
         * mismatch makes the receiving side throw SecurityException.
         */
        private static final String DESCRIPTOR = "com.cyrero.movetime.wifiwatch.smartband2.ble.IBleCmdService";

        public Stub() {
            // Registers this object under the descriptor, so queryLocalInterface finds it and
            // asInterface skips the Proxy for callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IBleCmdService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // Non-null only when the binder lives in this process; a remote binder yields null and
            // gets wrapped in a Proxy.
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if ((localInterface != null) && ((localInterface instanceof IBleCmdService))) {
                return (IBleCmdService) localInterface;
            }
            return new Proxy(binder);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                default:
                    return super.onTransact(code, data, reply, flags);
                // Answers the framework's descriptor query; this case needs no token check.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getState:
                    // Each case checks the token first and writes the no-exception marker before
                    // any result, because Proxy.call reads the marker before the int.
                    data.enforceInterface(DESCRIPTOR);
                    int state = getState();
                    reply.writeNoException();
                    reply.writeInt(state);
                    return true;
                case TRANSACTION_isConnected:
                    data.enforceInterface(DESCRIPTOR);
                    boolean connected = isConnected();
                    reply.writeNoException();
                    // Booleans travel as an int, 1 for true and 0 for false; the Proxy turns any
                    // non-zero value back into true.
                    reply.writeInt(connected ? 1 : 0);
                    return true;
                case TRANSACTION_registerCallback:
                    data.enforceInterface(DESCRIPTOR);
                    // A null binder from the client arrives here as a null callback, because
                    // asInterface returns null for it.
                    registerCallback(IBleConnectCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterCallback:
                    data.enforceInterface(DESCRIPTOR);
                    unregisterCallback(IBleConnectCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_resetSpeedTrace:
                    data.enforceInterface(DESCRIPTOR);
                    resetSpeedTrace();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_isOtaRunning:
                    data.enforceInterface(DESCRIPTOR);
                    boolean otaRunning = isOtaRunning();
                    reply.writeNoException();
                    reply.writeInt(otaRunning ? 1 : 0);
                    return true;
                case TRANSACTION_shouldForceScan:
                    data.enforceInterface(DESCRIPTOR);
                    boolean forceScan = shouldForceScan();
                    reply.writeNoException();
                    reply.writeInt(forceScan ? 1 : 0);
                    return true;
            }
        }

        private static class Proxy implements IBleCmdService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * Sends one call and returns the int the service wrote after the no-exception marker,
             * or 0 for a call with no result.
             */
            private int call(int code, IBleConnectCallback callback, boolean hasResult) throws RemoteException {
                Parcel request = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    // Only register and unregister carry an argument, the callback's binder; other
                    // codes send just the token, so callback is ignored for them.
                    request.writeInterfaceToken(DESCRIPTOR);
                    if (code == TRANSACTION_registerCallback || code == TRANSACTION_unregisterCallback) {
                        request.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    }
                    // Flags 0 make the call synchronous: the caller blocks until the service has
                    // replied.
                    this.mRemote.transact(code, request, reply, 0);
                    // Rethrows an exception the service wrote into the reply in place of the
                    // marker, so readInt never misreads it as a result.
                    reply.readException();
                    return hasResult ? reply.readInt() : 0;
                } finally {
                    // Both parcels go back to the pool on every path, including a RemoteException
                    // from transact.
                    reply.recycle();
                    request.recycle();
                }
            }

            public int getState() throws RemoteException {
                return call(TRANSACTION_getState, null, true);
            }

            public boolean isConnected() throws RemoteException {
                return call(TRANSACTION_isConnected, null, true) != 0;
            }

            public void registerCallback(IBleConnectCallback callback) throws RemoteException {
                call(TRANSACTION_registerCallback, callback, false);
            }

            public void unregisterCallback(IBleConnectCallback callback) throws RemoteException {
                call(TRANSACTION_unregisterCallback, callback, false);
            }

            public void resetSpeedTrace() throws RemoteException {
                call(TRANSACTION_resetSpeedTrace, null, false);
            }

            public boolean isOtaRunning() throws RemoteException {
                return call(TRANSACTION_isOtaRunning, null, true) != 0;
            }

            public boolean shouldForceScan() throws RemoteException {
                return call(TRANSACTION_shouldForceScan, null, true) != 0;
            }
        }
    }

    /**
     * Codes start at 1, the first user transaction code. A new method needs its own code here, a
     * case in onTransact and a Proxy method; without the case, its calls fall through to
     * Binder.onTransact.
     */
    int TRANSACTION_getState = 1;
    int TRANSACTION_isConnected = 2;
    int TRANSACTION_registerCallback = 3;
    int TRANSACTION_unregisterCallback = 4;
    int TRANSACTION_resetSpeedTrace = 5;
    int TRANSACTION_isOtaRunning = 6;
    int TRANSACTION_shouldForceScan = 7;

    int getState() throws RemoteException;

    boolean isConnected() throws RemoteException;

    void registerCallback(IBleConnectCallback callback) throws RemoteException;

    void unregisterCallback(IBleConnectCallback callback) throws RemoteException;

    void resetSpeedTrace() throws RemoteException;

    boolean isOtaRunning() throws RemoteException;

    boolean shouldForceScan() throws RemoteException;
}
