/*
 * Defines a Binder IPC contract of three calls and the Stub/Proxy pair that carries them between
 * processes. A client turns a binder into an ISecondary with Stub.asInterface. In the same process
 * it gets the service object itself; otherwise it gets a Proxy. Each Proxy call writes the
 * interface token and its arguments into a Parcel, sends it synchronously under its transaction
 * code, and rethrows any exception the service reported. On the service side a subclass of Stub
 * implements the three methods, and onTransact reads the same fields in the same order and calls
 * them.
 */
package com.lenovo.fota;

import android.os.IBinder;

public interface ISecondary extends android.os.IInterface
{
    /**
     * Carries one value of each basic type across the binder; the boolean travels as an int.
     */
    public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, java.lang.String aString) throws android.os.RemoteException;

    public int getDownloadProgress() throws android.os.RemoteException;

    public void sendFollowingActionMsg(java.lang.String actstr) throws android.os.RemoteException;

    public static abstract class Stub extends android.os.Binder implements com.lenovo.fota.ISecondary
    {
        /**
         * Client side for a binder in another process; every call blocks until the service
         * replies.
         */
        private static class Proxy implements com.lenovo.fota.ISecondary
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

            public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, java.lang.String aString) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    // The token lets the Stub's enforceInterface reject parcels meant for another
                    // interface, and the write order below must match the read order in onTransact
                    // exactly.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(anInt);
                    _data.writeLong(aLong);
                    // The boolean goes as 1 for true and 0 for false; onTransact maps any non-zero
                    // int back to true.
                    _data.writeInt(((aBoolean)?(1):(0)));
                    _data.writeFloat(aFloat);
                    _data.writeDouble(aDouble);
                    _data.writeString(aString);
                    // Flags 0 makes this a two-way call that waits for the reply parcel.
                    mRemote.transact(Stub.TRANSACTION_basicTypes, _data, _reply, 0);
                    // Rethrows an exception the service recorded in the reply; after the service's
                    // writeNoException it returns normally.
                    _reply.readException();
                } finally {
                    // Runs even when transact or readException throws, so both parcels always go
                    // back to the pool.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int getDownloadProgress() throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getDownloadProgress, _data, _reply, 0);
                    _reply.readException();
                    // Read before the finally block recycles the reply; it is the int written
                    // after writeNoException in onTransact.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void sendFollowingActionMsg(java.lang.String actstr) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(actstr);
                    mRemote.transact(Stub.TRANSACTION_sendFollowingActionMsg, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
        /**
         * Must be identical on both sides: asInterface looks up the local object by it, and every
         * transaction is checked against it.
         */
        private static final java.lang.String DESCRIPTOR = "com.lenovo.fota.ISecondary";
        /**
         * Codes are numbered from FIRST_CALL_TRANSACTION in call order; client and service must
         * agree, so renumbering breaks callers built against the old codes.
         */
        static final int TRANSACTION_basicTypes = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getDownloadProgress = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_sendFollowingActionMsg = (IBinder.FIRST_CALL_TRANSACTION + 2);
        public Stub()
        {
            // Registers this object under DESCRIPTOR, so queryLocalInterface finds it for callers
            // in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static com.lenovo.fota.ISecondary asInterface(android.os.IBinder obj)
        {
            // A null binder yields null rather than a Proxy.
            if ((obj==null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // Same process: calls go straight to the implementation, with no parceling.
            if (((iin!=null)&&(iin instanceof com.lenovo.fota.ISecondary))) {
                return ((com.lenovo.fota.ISecondary)iin);
            }
            // Another process: the binder is wrapped, and a new Proxy is made on each call.
            return new com.lenovo.fota.ISecondary.Stub.Proxy(obj);
        }

        public android.os.IBinder asBinder()
        {
            return this;
        }

        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            switch (code)
            {
                // Answers the framework's descriptor query without checking a token.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_basicTypes:
                {
                    // Throws if the caller's token is not DESCRIPTOR, before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    this.basicTypes(data.readInt(), data.readLong(), (0!=data.readInt()), data.readFloat(), data.readDouble(), data.readString());
                    // Written only after the method returns, which lets the client's readException
                    // pass.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getDownloadProgress:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getDownloadProgress();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_sendFollowingActionMsg:
                {
                    data.enforceInterface(DESCRIPTOR);
                    this.sendFollowingActionMsg(data.readString());
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not listed here go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }

}
