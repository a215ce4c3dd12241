/*
 * Defines a two-call Binder interface for reading and setting one boolean. Stub is the
 * service-side base that decodes incoming transactions and calls the implementation's isEnabled
 * and setEnabled. Proxy is the client side returned by asInterface for a binder in another
 * process. It writes the interface token, the call code and the arguments, then reads the reply.
 * Both sides must agree on the descriptor, the transaction codes and the order of values in each
 * Parcel.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ble;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder of DaemonService: its alive flag, which CoreService switches on after each bind. Written
 * by hand in the shape an AIDL compiler gives.
 */
public interface BleDaemonService extends IInterface {

    /**
     * A service subclasses this and implements isEnabled and setEnabled. It then returns the
     * instance from its bind so clients can reach it.
     */
    abstract class Stub extends Binder implements BleDaemonService {
        private static final String DESCRIPTOR = "com.cyrero.movetime.wifiwatch.smartband2.ble.BleDaemonService";

        public Stub() {
            // Registers this object under the descriptor, so queryLocalInterface in the same
            // process finds it and callers skip marshalling.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder in the same process yields the implementation itself.
         * Any other binder is wrapped in a Proxy.
         */
        public static BleDaemonService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if ((localInterface != null) && ((localInterface instanceof BleDaemonService))) {
                return (BleDaemonService) localInterface;
            }
            return new Proxy(binder);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each call first checks the interface token written by Proxy; enforceInterface throws
         * SecurityException on a mismatch. It then writes the no-exception header before any
         * result, which is the order Proxy reads back.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                default:
                    return super.onTransact(code, data, reply, flags);
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_isEnabled:
                    data.enforceInterface(DESCRIPTOR);
                    boolean enabled = isEnabled();
                    reply.writeNoException();
                    // The boolean travels as an int: 1 for true, 0 for false.
                    reply.writeInt(enabled ? 1 : 0);
                    return true;
                case TRANSACTION_setEnabled:
                    data.enforceInterface(DESCRIPTOR);
                    // Any non-zero int counts as true.
                    setEnabled(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
            }
        }

        private static class Proxy implements BleDaemonService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * A synchronous call (flags 0). readException rethrows an exception the service
             * reported. Both parcels are recycled in finally, even when the call throws.
             */
            public boolean isEnabled() throws RemoteException {
                Parcel request = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    request.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_isEnabled, request, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    request.recycle();
                }
            }

            public void setEnabled(boolean enabled) throws RemoteException {
                Parcel request = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    request.writeInterfaceToken(DESCRIPTOR);
                    request.writeInt(enabled ? 1 : 0);
                    this.mRemote.transact(TRANSACTION_setEnabled, request, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    request.recycle();
                }
            }
        }
    }

    /**
     * Code 1 equals IBinder.FIRST_CALL_TRANSACTION. Renumbering either code breaks callers built
     * against the old values.
     */
    int TRANSACTION_isEnabled = 1;
    int TRANSACTION_setEnabled = 2;

    boolean isEnabled() throws RemoteException;

    void setEnabled(boolean enabled) throws RemoteException;
}
