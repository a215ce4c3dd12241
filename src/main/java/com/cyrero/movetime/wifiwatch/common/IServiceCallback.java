/*
 * Declares the Binder interface a service uses to call back into its client. onData carries a
 * command index, a result code and a byte array, and onStatus carries three ints. asInterface
 * returns the local Stub or a Proxy. Proxy writes the token and arguments and makes a blocking
 * transact, and onTransact checks the token and reads the arguments back in write order before
 * calling the implementation. The calls are synchronous, so the sending thread waits until the
 * client's method returns.
 */
package com.cyrero.movetime.wifiwatch.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IServiceCallback extends IInterface {

    public static abstract class Stub extends Binder implements IServiceCallback {
        private static final String DESCRIPTOR = "com.cyrero.movetime.wifiwatch.common.IServiceCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder yields null. A binder from this process returns the Stub directly, so
         * onData and onStatus run without marshalling.
         */
        public static IServiceCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if ((localInterface != null) && ((localInterface instanceof IServiceCallback))) {
                return (IServiceCallback) localInterface;
            }
            return new Proxy(binder);
        }

        public static IServiceCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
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
                case TRANSACTION_onData:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the command index, the result code, then the array, in the write order of
                    // Proxy.onData. A null array from the caller arrives as null.
                    onData(data.readInt(), data.readInt(), data.createByteArray());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onStatus:
                    data.enforceInterface(DESCRIPTOR);
                    // The three ints are read back as requestId, resultId and errorCode, in the
                    // order Proxy.onStatus writes them. All three are ints, so reordering either
                    // side would mix up the values without any error.
                    onStatus(data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
            }
        }

        private static class Proxy implements IServiceCallback {
            public static IServiceCallback sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public void onData(int commandIndex, int resultCode, byte[] data) throws RemoteException {
                Parcel request = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    request.writeInterfaceToken(DESCRIPTOR);
                    request.writeInt(commandIndex);
                    request.writeInt(resultCode);
                    request.writeByteArray(data);
                    // Blocking call. When transact returns false and a default implementation is
                    // set, the same arguments go to it and no reply is read.
                    boolean transacted = this.mRemote.transact(TRANSACTION_onData, request, reply, 0);
                    if ((!transacted) && (getDefaultImpl() != null)) {
                        IServiceCallback defaultImpl = getDefaultImpl();
                        defaultImpl.onData(commandIndex, resultCode, data);
                        return;
                    }
                    // Rethrows an exception that the receiving side wrote into the reply; a normal
                    // reply holds only the no-exception marker.
                    reply.readException();
                    return;
                } finally {
                    // Both pooled parcels are returned on every path, including the fallback
                    // return.
                    reply.recycle();
                    request.recycle();
                }
            }

            public void onStatus(int requestId, int resultId, int errorCode) throws RemoteException {
                Parcel request = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    request.writeInterfaceToken(DESCRIPTOR);
                    request.writeInt(requestId);
                    request.writeInt(resultId);
                    request.writeInt(errorCode);
                    boolean transacted = this.mRemote.transact(TRANSACTION_onStatus, request, reply, 0);
                    if ((!transacted) && (getDefaultImpl() != null)) {
                        IServiceCallback defaultImpl = getDefaultImpl();
                        defaultImpl.onStatus(requestId, resultId, errorCode);
                        return;
                    }
                    reply.readException();
                    return;
                } finally {
                    reply.recycle();
                    request.recycle();
                }
            }
        }
    }

    /**
     * Codes must match between Proxy and onTransact. They are numbered separately from IService's
     * codes, since each interface is served by its own Binder.
     */
    int TRANSACTION_onData = 1;
    int TRANSACTION_onStatus = 2;

    void onData(int commandIndex, int resultCode, byte[] data) throws RemoteException;

    void onStatus(int requestId, int resultId, int errorCode) throws RemoteException;
}
