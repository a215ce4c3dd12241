/*
 * Defines the reverse channel. A client passes a Stub it implements to registerCallback, and the
 * service calls it through a Proxy built on that client's binder. Each Proxy method obtains a
 * request Parcel and writes the token and its argument. It then hands the Parcel to call, which
 * sends it, checks the reply for an exception and recycles both. Stub.onTransact reads the same
 * values in the same order and runs the client's method.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ble;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Channel BleCmdService uses to tell a bound client about the link: each state change, a failed
 * login on a device, and the service stopping itself. Written by hand in the shape an AIDL compiler
 * gives.
 */
public interface IBleConnectCallback extends IInterface {

    abstract class Stub extends Binder implements IBleConnectCallback {
        private static final String DESCRIPTOR = "com.cyrero.movetime.wifiwatch.smartband2.ble.IBleConnectCallback";

        public Stub() {
            // Lets asInterface return this Stub directly when the service and the client share a
            // process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IBleConnectCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if ((localInterface != null) && ((localInterface instanceof IBleConnectCallback))) {
                return (IBleConnectCallback) localInterface;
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
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onStatusChanged:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the int the Proxy wrote after the token; state codes pass through
                    // without any range check.
                    onStatusChanged(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onLoginFailed:
                    data.enforceInterface(DESCRIPTOR);
                    // A null address written by the Proxy comes back as null here.
                    onLoginFailed(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onServiceStopped:
                    data.enforceInterface(DESCRIPTOR);
                    onServiceStopped();
                    reply.writeNoException();
                    return true;
            }
        }

        private static class Proxy implements IBleConnectCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * Takes ownership of request and recycles it, so callers must not touch the Parcel
             * after this returns or throws.
             */
            private void call(int code, Parcel request) throws RemoteException {
                final Parcel reply = Parcel.obtain();
                try {
                    // Synchronous call: the service's calling thread waits until the client's
                    // method has returned.
                    this.mRemote.transact(code, request, reply, 0);
                    // Rethrows any exception the client's Stub reported in the reply.
                    reply.readException();
                } finally {
                    reply.recycle();
                    request.recycle();
                }
            }

            public void onStatusChanged(int state) throws RemoteException {
                Parcel request = Parcel.obtain();
                request.writeInterfaceToken(DESCRIPTOR);
                request.writeInt(state);
                call(TRANSACTION_onStatusChanged, request);
            }

            public void onLoginFailed(String address) throws RemoteException {
                Parcel request = Parcel.obtain();
                request.writeInterfaceToken(DESCRIPTOR);
                request.writeString(address);
                call(TRANSACTION_onLoginFailed, request);
            }

            public void onServiceStopped() throws RemoteException {
                Parcel request = Parcel.obtain();
                request.writeInterfaceToken(DESCRIPTOR);
                call(TRANSACTION_onServiceStopped, request);
            }
        }
    }

    /**
     * Must stay in step with the cases in onTransact and the codes the Proxy methods send.
     */
    int TRANSACTION_onStatusChanged = 1;
    int TRANSACTION_onLoginFailed = 2;
    int TRANSACTION_onServiceStopped = 3;

    void onStatusChanged(int state) throws RemoteException;

    void onLoginFailed(String address) throws RemoteException;

    void onServiceStopped() throws RemoteException;
}
