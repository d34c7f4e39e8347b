/*
 * A hand-written binder interface. The stub, on the service side, reads each transaction code and
 * calls the abstract send or logout. The Proxy, on the caller side, writes the matching parcel:
 * the interface token first, then for send an int flag and the Bundle when there is one.
 * asInterface chooses between the two, so callers in the same process skip parceling.
 */
package app.auth;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The binder interface of the LWP process in the two-process mode: ReceiveService hands it the
 * messages of the app's process (as MessageConvert bundles) and the logout.
 */
public interface IRemoteService extends IInterface {

    void send(Bundle bundle) throws RemoteException;

    void logout() throws RemoteException;

    abstract class IRemoteServiceStub extends Binder implements IRemoteService {

        private static final String DESCRIPTOR = "app.auth.IRemoteService";
        /**
         * Stub and Proxy must agree on these codes: send is FIRST_CALL_TRANSACTION and logout the
         * next one.
         */
        static final int TRANSACTION_send = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_logout = IBinder.FIRST_CALL_TRANSACTION + 1;

        public IRemoteServiceStub() {
            // Registers the stub under DESCRIPTOR, so queryLocalInterface on this binder returns
            // the stub itself.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The stub itself when the binder lives in this process, otherwise a proxy that
         * transacts with it.
         */
        public static IRemoteService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IRemoteService) {
                return (IRemoteService) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // Answers the framework's query for the interface name.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_send:
                    // enforceInterface throws SecurityException when the parcel's token is not
                    // DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the flag written by Proxy.send: nonzero means a Bundle follows, zero
                    // passes null to send.
                    send(data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
                    // An empty exception header lets the caller's readException return normally.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_logout:
                    data.enforceInterface(DESCRIPTOR);
                    logout();
                    reply.writeNoException();
                    return true;
                default:
                    // Other codes go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IRemoteService {

            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void send(Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flags 0 make a two-way call: transact blocks until the service has written
                    // the reply.
                    remote.transact(TRANSACTION_send, data, reply, 0);
                    // Rethrows an exception that the service side wrote into the reply.
                    reply.readException();
                } finally {
                    // Both parcels go back to the pool even when transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void logout() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_logout, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
