/*
 * Defines a Binder contract for registering and removing a callback, together with the Stub/Proxy
 * pair that carries the callback's binder across processes. A client gets an Ifotadl from
 * Stub.asInterface. Both Proxy calls go through one helper that writes the token and the
 * callback's strong binder, then waits for the reply. On the service side, onTransact turns the
 * received binder back into a callback with IfotadlCallback.Stub.asInterface and hands it to the
 * implementation.
 */
package com.lenovo.fota;

import android.os.IBinder;

public interface Ifotadl extends android.os.IInterface
{
    public void registerCallback(com.lenovo.fota.IfotadlCallback cb) throws android.os.RemoteException;

    public void unregisterCallback(com.lenovo.fota.IfotadlCallback cb) throws android.os.RemoteException;

    public static abstract class Stub extends android.os.Binder implements com.lenovo.fota.Ifotadl
    {
        private static class Proxy implements com.lenovo.fota.Ifotadl
        {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote)
            {
                mRemote = remote;
            }

            public android.os.IBinder asBinder()
            {
                return mRemote;
            }

            public void registerCallback(com.lenovo.fota.IfotadlCallback cb) throws android.os.RemoteException
            {
                // Register and unregister differ only in the transaction code passed to the
                // helper.
                transactCallback(Stub.TRANSACTION_registerCallback, cb);
            }

            public void unregisterCallback(com.lenovo.fota.IfotadlCallback cb) throws android.os.RemoteException
            {
                transactCallback(Stub.TRANSACTION_unregisterCallback, cb);
            }

            // Both calls send the callback's binder and wait for the reply.
            private void transactCallback(int code, com.lenovo.fota.IfotadlCallback cb) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The callback's binder, not the object, is what crosses processes, so the
                    // service can call back into this one; a null callback is sent as a null
                    // binder.
                    _data.writeStrongBinder((((cb!=null))?(cb.asBinder()):(null)));
                    mRemote.transact(code, _data, _reply, 0);
                    // Rethrows whatever exception the service wrote into the reply, for example
                    // one raised by its registerCallback.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
        /**
         * Token written by every Proxy call and checked by enforceInterface; it must match on both
         * sides.
         */
        private static final java.lang.String DESCRIPTOR = "com.lenovo.fota.Ifotadl";
        /**
         * Register is FIRST_CALL_TRANSACTION and unregister the next code; both sides must keep
         * this numbering.
         */
        static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static com.lenovo.fota.Ifotadl asInterface(android.os.IBinder obj)
        {
            if ((obj==null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // In-process callers get the service object itself, so the callback is passed without
            // parceling.
            if (((iin!=null)&&(iin instanceof com.lenovo.fota.Ifotadl))) {
                return ((com.lenovo.fota.Ifotadl)iin);
            }
            // Another process: every call makes a fresh Proxy around the binder.
            return new com.lenovo.fota.Ifotadl.Stub.Proxy(obj);
        }

        public android.os.IBinder asBinder()
        {
            return this;
        }

        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_registerCallback:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the binder the Proxy wrote and converts it to a callback before
                    // handing it to the implementation.
                    this.registerCallback(com.lenovo.fota.IfotadlCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterCallback:
                {
                    data.enforceInterface(DESCRIPTOR);
                    this.unregisterCallback(com.lenovo.fota.IfotadlCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled above fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }

}
