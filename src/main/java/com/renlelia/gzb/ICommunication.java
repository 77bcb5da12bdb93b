/*
 * Written in the form the aidl tool generates from ICommunication.aidl (the .aidl source is not in
 * the tree). PushService binds CoreService and talks to the UI process through this interface.
 */
package com.renlelia.gzb;

public interface ICommunication extends android.os.IInterface
{
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements com.renlelia.gzb.ICommunication
    {
        private static final java.lang.String DESCRIPTOR = "com.renlelia.gzb.ICommunication";

        /** Construct the stub at attach it to the interface. */
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.renlelia.gzb.ICommunication interface,
         * generating a proxy if needed.
         */
        public static com.renlelia.gzb.ICommunication asInterface(android.os.IBinder obj)
        {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.renlelia.gzb.ICommunication))) {
                return ((com.renlelia.gzb.ICommunication) iin);
            }
            return new com.renlelia.gzb.ICommunication.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            java.lang.String descriptor = DESCRIPTOR;
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_isActive:
                {
                    data.enforceInterface(descriptor);
                    boolean _result = this.isActive();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_isForeground:
                {
                    data.enforceInterface(descriptor);
                    boolean _result = this.isForeground();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_isOnCall:
                {
                    data.enforceInterface(descriptor);
                    boolean _result = this.isOnCall();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_onUrgentNoticeEvent:
                {
                    data.enforceInterface(descriptor);
                    this.onUrgentNoticeEvent();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onCallEvent:
                {
                    data.enforceInterface(descriptor);
                    this.onCallEvent();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_updatePushToken:
                {
                    data.enforceInterface(descriptor);
                    this.updatePushToken();
                    reply.writeNoException();
                    return true;
                }
                default:
                {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements com.renlelia.gzb.ICommunication
        {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote)
            {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder()
            {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            @Override
            public boolean isActive() throws android.os.RemoteException
            {
                return transactBoolean(Stub.TRANSACTION_isActive);
            }

            @Override
            public boolean isForeground() throws android.os.RemoteException
            {
                return transactBoolean(Stub.TRANSACTION_isForeground);
            }

            @Override
            public boolean isOnCall() throws android.os.RemoteException
            {
                return transactBoolean(Stub.TRANSACTION_isOnCall);
            }

            @Override
            public void onUrgentNoticeEvent() throws android.os.RemoteException
            {
                transactVoid(Stub.TRANSACTION_onUrgentNoticeEvent);
            }

            @Override
            public void onCallEvent() throws android.os.RemoteException
            {
                transactVoid(Stub.TRANSACTION_onCallEvent);
            }

            @Override
            public void updatePushToken() throws android.os.RemoteException
            {
                transactVoid(Stub.TRANSACTION_updatePushToken);
            }

            private boolean transactBoolean(int code) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(code, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            private void transactVoid(int code) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(code, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        static final int TRANSACTION_isActive = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_isForeground = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_isOnCall = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onUrgentNoticeEvent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_onCallEvent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_updatePushToken = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
    }

    /** True when both the IM and the VoIP clients of the UI process are initialised. */
    public boolean isActive() throws android.os.RemoteException;

    /** True when the app is in the foreground. */
    public boolean isForeground() throws android.os.RemoteException;

    /** True while a VoIP call is in progress. */
    public boolean isOnCall() throws android.os.RemoteException;

    /** An urgent notice arrived through the push channel. */
    public void onUrgentNoticeEvent() throws android.os.RemoteException;

    /** A call event arrived through the push channel. */
    public void onCallEvent() throws android.os.RemoteException;

    public void updatePushToken() throws android.os.RemoteException;
}
