/*
 * Declares a Binder interface with three calls: registering and unregistering an IServiceCallback,
 * and sending an int with a byte array that returns an int. asInterface returns the local object
 * when the binder lives in this process, and otherwise wraps it in Proxy. Proxy writes the
 * interface token and arguments into a Parcel and makes a blocking transact call. On the receiving
 * side, Stub.onTransact checks the token, reads the arguments in the same order and calls the
 * implementing methods, so transaction codes and argument order must stay in step in both halves.
 */
package com.cyrero.movetime.wifiwatch.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IService extends IInterface {
    abstract class Stub extends Binder implements IService {
        private static final String DESCRIPTOR = "com.cyrero.movetime.wifiwatch.common.IService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A caller in the same process gets the Stub itself, so its
         * calls skip Parcel marshalling. Any other binder gets a new Proxy on every call.
         */
        public static IService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if ((localInterface != null) && ((localInterface instanceof IService))) {
                return (IService) localInterface;
            }
            return new Proxy(binder);
        }

        /**
         * Fallback the proxies use when transact returns false. It stays null unless code assigns
         * Proxy.sDefaultImpl.
         */
        public static IService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Unknown codes go to Binder's own handling. INTERFACE_TRANSACTION answers with the
         * descriptor so a remote caller can check which interface it reached.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                default:
                    return super.onTransact(code, data, reply, flags);
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_registerCallback:
                    // enforceInterface rejects a parcel whose leading token is not this
                    // descriptor, before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    // The callback arrives as a binder and is turned back into an
                    // IServiceCallback, which is a Proxy unless the caller is in the same process.
                    // A null binder becomes a null callback.
                    registerCallback(IServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterCallback:
                    data.enforceInterface(DESCRIPTOR);
                    unregisterCallback(IServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_sendData:
                    data.enforceInterface(DESCRIPTOR);
                    int result = sendData(data.readInt(), data.createByteArray());
                    // The reply carries the no-exception marker first and the result after it,
                    // matching the readException then readInt order in Proxy.sendData.
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
            }

        }

        private static class Proxy implements IService {
            public static IService sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public void registerCallback(IServiceCallback callback) throws RemoteException {
                Parcel request = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    request.writeInterfaceToken(DESCRIPTOR);
                    IBinder callbackBinder = null;
                    if (callback != null)
                        callbackBinder = callback.asBinder();
                    request.writeStrongBinder(callbackBinder);
                    // Flags 0 makes this a synchronous call that waits for the reply. On a false
                    // return the call goes to the default implementation if one is set; if none is
                    // set, the code goes on to readException.
                    boolean transacted = this.mRemote.transact(TRANSACTION_registerCallback, request, reply, 0);
                    if ((!transacted) && (getDefaultImpl() != null)) {
                        getDefaultImpl().registerCallback(callback);
                        return;
                    }
                    // Rethrows an exception that the remote side recorded in the reply; a normal
                    // reply passes through with nothing thrown.
                    reply.readException();
                    return;
                } finally {
                    // Both parcels come from a shared pool and go back to it here on every path,
                    // including the fallback return and thrown exceptions.
                    reply.recycle();
                    request.recycle();
                }
            }

            public void unregisterCallback(IServiceCallback callback) throws RemoteException {
                Parcel request = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    request.writeInterfaceToken(DESCRIPTOR);
                    IBinder callbackBinder = null;
                    if (callback != null) {
                        callbackBinder = callback.asBinder();
                    }
                    request.writeStrongBinder(callbackBinder);
                    boolean transacted = this.mRemote.transact(TRANSACTION_unregisterCallback, request, reply, 0);
                    if ((!transacted) && (Stub.getDefaultImpl() != null)) {
                        Stub.getDefaultImpl().unregisterCallback(callback);
                        return;
                    }
                    reply.readException();
                    return;
                } finally {
                    reply.recycle();
                    request.recycle();
                }
            }

            public int sendData(int commandIndex, byte[] data) throws RemoteException {
                Parcel request = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    request.writeInterfaceToken(DESCRIPTOR);
                    request.writeInt(commandIndex);
                    request.writeByteArray(data);
                    boolean transacted = this.mRemote.transact(TRANSACTION_sendData, request, reply, 0);
                    if ((!transacted) && (Stub.getDefaultImpl() != null)) {
                        return Stub.getDefaultImpl().sendData(commandIndex, data);
                    }
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    request.recycle();
                }
            }
        }
    }

    /**
     * Codes start at 1, the value of FIRST_CALL_TRANSACTION, and must agree between Proxy and
     * onTransact. If only one side changes, calls reach the wrong method or Binder's default
     * handling.
     */
    int TRANSACTION_registerCallback = 1;
    int TRANSACTION_sendData = 3;

    int TRANSACTION_unregisterCallback = 2;

    void registerCallback(IServiceCallback callback) throws RemoteException;

    int sendData(int commandIndex, byte[] data) throws RemoteException;

    void unregisterCallback(IServiceCallback callback) throws RemoteException;
}
