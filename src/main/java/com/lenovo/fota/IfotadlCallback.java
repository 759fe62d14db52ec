/*
 * Binder interface that carries one call, stateChanged(int), between processes. A caller wraps a
 * binder with Stub.asInterface and gets one of two objects: in the same process it gets the local
 * Stub itself, otherwise a Proxy that writes the descriptor and the int into a parcel and sends it
 * one-way. On the receiving side Stub.onTransact checks the descriptor, reads the int and calls
 * the subclass's stateChanged, so the write order in Proxy and the read order there must match.
 */
package com.lenovo.fota;

import android.os.IBinder;

public interface IfotadlCallback extends android.os.IInterface
{
    public void stateChanged(int st) throws android.os.RemoteException;
    
    public static abstract class Stub extends android.os.Binder implements com.lenovo.fota.IfotadlCallback
    {
        private static class Proxy implements com.lenovo.fota.IfotadlCallback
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
            /*
             * Java 客户端调用服务执行远程操作
             * */
            public void stateChanged(int st) throws android.os.RemoteException
            {
                // The parcel is recycled in finally so it goes back to the pool even when transact
                // throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);//getInterfaceDescriptor()将返回此标识
                    
                    _data.writeInt(st);
                    // FLAG_ONEWAY makes the call one-way, so no reply parcel is passed and the caller
                    // does not wait for the remote side.
                    mRemote.transact(Stub.TRANSACTION_stateChanged, _data, null, IBinder.FLAG_ONEWAY);//执行远程服务
                    
                } finally {
                    _data.recycle();
                    
                }
            }
        }
        private static final java.lang.String DESCRIPTOR = "com.lenovo.fota.IfotadlCallback";
        /**
         * Transaction code shared by Proxy and onTransact; both sides must agree on it.
         */
        static final int TRANSACTION_stateChanged = (IBinder.FIRST_CALL_TRANSACTION + 0);
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }
        
        public static com.lenovo.fota.IfotadlCallback asInterface(android.os.IBinder obj)
        {
            if ((obj==null)) {
                return null;
            }
            // A non-null local interface means the binder lives in this process, so calls go
            // straight to it without parceling.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof com.lenovo.fota.IfotadlCallback))) {
                return ((com.lenovo.fota.IfotadlCallback)iin);
            }
            return new com.lenovo.fota.IfotadlCallback.Stub.Proxy(obj);
        }
        
        public android.os.IBinder asBinder()
        {
            return this;
        }
        /*
         * Servers(远程服务)
         * */
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_stateChanged:
                {
                    // Throws SecurityException if the parcel's token does not match DESCRIPTOR, so
                    // calls meant for another interface are rejected.
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    // Nothing is written to reply, which fits the one-way call where the proxy
                    // passes a null reply.
                    this.stateChanged(_arg0);
                    return true;
                }
            }
            // Other codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }
    
}
