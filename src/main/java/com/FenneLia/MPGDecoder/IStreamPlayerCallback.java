/*
 * Carries a status string from a service to a listener, possibly in another process, over Binder.
 * The receiving side subclasses Stub, whose onTransact decodes incoming calls and runs
 * statusChanged on it. asInterface gives callers either that same local object or a Proxy that
 * packs each call into a one-way transaction. StreamPlayer keeps registered callbacks in a
 * RemoteCallbackList and broadcasts each status through them.
 */
package com.FenneLia.MPGDecoder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback interface for stream player service
 */
public interface IStreamPlayerCallback extends IInterface {

    /** Status string changed */
    public void statusChanged(String status) throws RemoteException;

    public static abstract class Stub extends Binder implements IStreamPlayerCallback {

        private static final String DESCRIPTOR = "com.FenneLia.MPGDecoder.IStreamPlayerCallback";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null, and a binder from the same process gives its own object. Any
         * other binder is wrapped in a Proxy.
         */
        public static IStreamPlayerCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IStreamPlayerCallback))) {
                return ((IStreamPlayerCallback) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Proxy sends this code and Stub switches on it, so both sides must agree on it.
         */
        static final int TRANSACTION_statusChanged = (IBinder.FIRST_CALL_TRANSACTION + 0);

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
            // This reply to a descriptor query lets the other side check which interface it is
            // talking to.
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_statusChanged: {
                // This checks the token that Proxy writes first, then reads the string in the same
                // order it was written.
                data.enforceInterface(DESCRIPTOR);
                String _arg0;
                _arg0 = data.readString();
                this.statusChanged(_arg0);
                return true;
            }
            }
            // Codes this interface does not handle go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IStreamPlayerCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void statusChanged(String status) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(status);
                    // With FLAG_ONEWAY and no reply parcel, the caller does not wait, and failures
                    // inside the remote statusChanged are not reported back.
                    mRemote.transact(Stub.TRANSACTION_statusChanged, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // The parcel is recycled in finally, so it is released even if transact
                    // throws.
                    _data.recycle();
                }
            }

        }
    }
}
