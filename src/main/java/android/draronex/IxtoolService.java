/*
 * Defines five network-control operations and the Binder plumbing that carries them between
 * processes. A caller gets an implementation through Stub.asInterface. In the same process this is
 * the Stub subclass itself; otherwise it is a Proxy that writes arguments into a Parcel, calls
 * transact with a numeric code, and reads back an exception header and, for the three boolean
 * methods, an int. On the receiving side, onTransact checks the token, reads arguments in the
 * order they were written, calls the concrete method, and writes the header and then the result.
 */
package android.draronex;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract for the draronex service. Stub is the receiving side, Proxy the calling side, and
 * both must use the same DESCRIPTOR and transaction codes.
 */
@SuppressWarnings("RedundantThrows")
public interface IxtoolService extends IInterface {
    public abstract static class Stub extends Binder implements IxtoolService {
        /**
         * This one string is written as the token by every Proxy call, checked by
         * enforceInterface, and used as the key for attachInterface and queryLocalInterface, so
         * all of these must agree.
         */
        private static final String DESCRIPTOR = "android.draronex.IxtoolService";
        /**
         * These codes are wire constants shared by Stub and Proxy. They occupy 1 to 5, which
         * begins at Binder's FIRST_CALL_TRANSACTION. Renumbering one makes a client and a service
         * built from different copies call the wrong method.
         */
        static final int TRANSACTION_setIPaddress = 1;
        static final int TRANSACTION_setEthstate = 2;
        static final int TRANSACTION_setEthon = 3;
        static final int TRANSACTION_setEthernetEnabled=4;
        static final int TRANSACTION_setWifiEnabled=5;

        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface in this process return this
            // object, so asInterface can skip marshalling.
            this.attachInterface((IInterface) this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder and the local object when the binder lives in this
         * process. Otherwise every call creates a new Proxy around the binder.
         */
        public static IxtoolService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IxtoolService) {
                return (IxtoolService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // INTERFACE_TRANSACTION is the framework's descriptor query; it is answered with
                // DESCRIPTOR before any token check.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_setIPaddress: {
                    // enforceInterface throws SecurityException when the incoming token is not
                    // DESCRIPTOR, so no argument is read from a mismatched caller.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    // Reads must follow the Proxy's write order exactly: ip, mask, gateway, dns1,
                    // dns2. Swapping two reads silently swaps those values.
                    _arg0 = data.readString();
                    String _arg1;
                    _arg1 = data.readString();
                    String _arg2;
                    _arg2 = data.readString();
                    String _arg3;
                    _arg3 = data.readString();
                    String _arg4;
                    _arg4 = data.readString();
                    this.setIPaddress(_arg0, _arg1,_arg2,_arg3,_arg4);
                    // writeNoException puts the success header first; the Proxy's readException
                    // consumes it before reading any result.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setEthstate: {
                    data.enforceInterface(DESCRIPTOR);
                    this.setEthstate();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setEthon: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    boolean _result = this.setEthon(_arg0);
                    reply.writeNoException();
                    // Booleans travel as an int, 1 for true and 0 for false; the Proxy reads any
                    // nonzero value as true.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setEthernetEnabled:{
					data.enforceInterface(DESCRIPTOR);
					String _arg0;
					_arg0=data.readString();
					boolean _result=this.setEthernetEnabled(_arg0);
					reply.writeNoException();
					reply.writeInt(_result?1:0);
					return true;
				}
                case TRANSACTION_setWifiEnabled:{
					data.enforceInterface(DESCRIPTOR);
					String _arg0;
					_arg0=data.readString();
					boolean _result=this.setWifiEnabled(_arg0);
					reply.writeNoException();
					reply.writeInt(_result?1:0);
					return true;
				}
            }
            // Codes not handled above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Client-side half, used when the service lives in another process. It holds only the
         * remote binder and obtains fresh Parcels for each call.
         */
        private static class Proxy implements IxtoolService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void setIPaddress(String ip, String mask, String gw, String dns1, String dns2) throws RemoteException {
                // Both Parcels come from a pool and are recycled in the finally block on every
                // path, including when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(ip);
                    _data.writeString(mask);
                    _data.writeString(gw);
                    _data.writeString(dns1);
                    _data.writeString(dns2);
                    // Flags 0 makes the call synchronous: it blocks until the remote onTransact
                    // has filled the reply.
                    this.mRemote.transact(TRANSACTION_setIPaddress, _data, _reply, 0);
                    // Rethrows an exception the remote side recorded in the reply header, so a
                    // remote failure surfaces here instead of returning normally.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setEthstate() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_setEthstate, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean setEthon(String path) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                // If transact, readException or readInt throws, the exception propagates after the
                // finally block and this default is never returned.
                boolean _result = false;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(path);
                    this.mRemote.transact(TRANSACTION_setEthon, _data, _reply, 0);
                    _reply.readException();
                    // Reads the int written after the no-exception header; a reply of 1 gives true
                    // and 0 gives false.
                    _result = (0 != _reply.readInt() ? true : false);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

			@Override
			public boolean setEthernetEnabled(String enable) throws RemoteException {
				Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result = false;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(enable);
                    this.mRemote.transact(TRANSACTION_setEthernetEnabled, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt() ? true : false);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
			}

			@Override
			public boolean setWifiEnabled(String enable) throws RemoteException {
				Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result = false;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(enable);
                    this.mRemote.transact(TRANSACTION_setWifiEnabled, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt() ? true : false);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
			}
        }
    }

    /**
     * Implemented by a Stub subclass on the service side and by Proxy on the client side.
     */
    void setIPaddress(String ip, String mask, String gw, String dns1, String dns2) throws RemoteException;

    void setEthstate() throws RemoteException;

    boolean setEthon(String path) throws RemoteException;
    boolean setEthernetEnabled(String enable) throws RemoteException;
    boolean setWifiEnabled(String enable) throws RemoteException;

}
