/*
 * Carries the stream player's seven calls across a binder. A client turns an IBinder into an
 * IStreamPlayer with asInterface, which returns either the service's own Stub object or a Proxy.
 * The Proxy writes each call into a Parcel and transacts it. On the other side, Stub.onTransact
 * reads the Parcel in the same order, checks the interface token, calls the implementation and
 * writes the reply. Both sides rely on the transaction codes and the argument order agreeing, and
 * the callback methods give the service an IStreamPlayerCallback to report back through.
 */
package com.FenneLia.MPGDecoder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the stream player service
 */
public interface IStreamPlayer extends IInterface {

    /**
     * The callback travels as a strong binder, and a null callback is sent as a null binder.
     */
    public void registerCallBack(IStreamPlayerCallback cb) throws RemoteException;

    public void unregisterCallBack(IStreamPlayerCallback cb) throws RemoteException;

    /** Sets URL of Mp3 resource */
    public void setDataSource(String url) throws RemoteException;

    public void start() throws RemoteException;

    public void stop() throws RemoteException;

    public void reset() throws RemoteException;

    public boolean isStarted() throws RemoteException;

    public static abstract class Stub extends Binder implements IStreamPlayer {

        /**
         * Interface token that Proxy writes at the head of every call and onTransact checks on
         * arrival; asInterface also looks the local object up by it, so both sides must use the
         * same string.
         */
        private static final String DESCRIPTOR = "com.FenneLia.MPGDecoder.IStreamPlayer";

        public Stub() {
            // Registers this object under the descriptor so that queryLocalInterface on this
            // binder returns it, which is what lets asInterface skip the Proxy in the same
            // process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. In the same process it returns the local object and
         * calls it directly; otherwise it wraps the binder in a Proxy.
         */
        public static IStreamPlayer asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IStreamPlayer))) {
                return ((IStreamPlayer) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Codes start at FIRST_CALL_TRANSACTION and follow the method order; Proxy sends them and
         * onTransact switches on them, so both sides must keep the same numbering.
         */
        static final int TRANSACTION_registerCallBack = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_unregisterCallBack = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_setDataSource = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_start = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_stop = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_reset = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_isStarted = (IBinder.FIRST_CALL_TRANSACTION + 6);

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
            // INTERFACE_TRANSACTION is the framework's descriptor query; it is answered with the
            // descriptor alone, with no exception header.
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_registerCallBack:
                // enforceInterface throws SecurityException if the token differs from DESCRIPTOR,
                // before any argument is read.
                data.enforceInterface(DESCRIPTOR);
                this.registerCallBack(IStreamPlayerCallback.Stub.asInterface(data.readStrongBinder()));
                // The reply starts with the no-exception header, which Proxy.call consumes with
                // readException before any result is read.
                reply.writeNoException();
                return true;
            case TRANSACTION_unregisterCallBack:
                data.enforceInterface(DESCRIPTOR);
                this.unregisterCallBack(IStreamPlayerCallback.Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            case TRANSACTION_setDataSource:
                data.enforceInterface(DESCRIPTOR);
                this.setDataSource(data.readString());
                reply.writeNoException();
                return true;
            case TRANSACTION_start:
                data.enforceInterface(DESCRIPTOR);
                this.start();
                reply.writeNoException();
                return true;
            case TRANSACTION_stop:
                data.enforceInterface(DESCRIPTOR);
                this.stop();
                reply.writeNoException();
                return true;
            case TRANSACTION_reset:
                data.enforceInterface(DESCRIPTOR);
                this.reset();
                reply.writeNoException();
                return true;
            case TRANSACTION_isStarted: {
                data.enforceInterface(DESCRIPTOR);
                boolean _result = this.isStarted();
                reply.writeNoException();
                // The boolean goes over as the int 1 or 0, and Proxy.isStarted reads any nonzero
                // value as true.
                reply.writeInt(((_result) ? (1) : (0)));
                return true;
            }
            }
            // Codes not listed here fall through to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side of a service in another process. Each method builds a Parcel with token(),
         * adds its arguments in the order onTransact reads them, and sends it through call().
         */
        private static class Proxy implements IStreamPlayer {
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

            /** Sends one call and waits for its reply, which carries the result, if any. */
            private Parcel call(int code, Parcel data) throws RemoteException {
                // The caller owns the returned reply and must recycle it, while data is recycled
                // here in the finally block once the transaction has run.
                Parcel reply = Parcel.obtain();
                try {
                    // Flags 0 make this a two-way call: transact blocks until the service has run
                    // the method and written the reply.
                    mRemote.transact(code, data, reply, 0);
                    // Rethrows an exception that the service side wrote into the reply, so a
                    // remote failure surfaces at the caller.
                    reply.readException();
                    return reply;
                } finally {
                    data.recycle();
                }
            }

            private Parcel token() {
                Parcel data = Parcel.obtain();
                // Writes the token that enforceInterface checks.
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            @Override
            public void registerCallBack(IStreamPlayerCallback cb) throws RemoteException {
                Parcel data = token();
                // cb.asBinder() is what lets the service call back into this process.
                data.writeStrongBinder(((cb != null)) ? (cb.asBinder()) : (null));
                call(Stub.TRANSACTION_registerCallBack, data).recycle();
            }

            @Override
            public void unregisterCallBack(IStreamPlayerCallback cb) throws RemoteException {
                Parcel data = token();
                data.writeStrongBinder(((cb != null)) ? (cb.asBinder()) : (null));
                call(Stub.TRANSACTION_unregisterCallBack, data).recycle();
            }

            @Override
            public void setDataSource(String url) throws RemoteException {
                Parcel data = token();
                // readString on the service side returns null for a null url.
                data.writeString(url);
                call(Stub.TRANSACTION_setDataSource, data).recycle();
            }

            @Override
            public void start() throws RemoteException {
                call(Stub.TRANSACTION_start, token()).recycle();
            }

            @Override
            public void stop() throws RemoteException {
                call(Stub.TRANSACTION_stop, token()).recycle();
            }

            @Override
            public void reset() throws RemoteException {
                call(Stub.TRANSACTION_reset, token()).recycle();
            }

            @Override
            public boolean isStarted() throws RemoteException {
                // By the time the reply is returned, call has already consumed its exception
                // header, so the next int is the result.
                Parcel reply = call(Stub.TRANSACTION_isStarted, token());
                boolean result = (0 != reply.readInt());
                reply.recycle();
                return result;
            }
        }
    }
}
