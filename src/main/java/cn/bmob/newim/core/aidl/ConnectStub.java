/*
 * Carries the single init call of IConnect across a Binder. A service subclasses this stub and
 * implements init; onTransact checks the interface token of each incoming parcel and runs init for
 * its transaction code. Clients call asInterface. Inside the same process it returns the stub
 * itself; otherwise it wraps the remote binder in Proxy, whose init writes the token, sends the
 * transaction and rethrows any exception written into the reply.
 */
package cn.bmob.newim.core.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * IConnect的Binder实现基类：服务端继承它实现init，客户端用asInterface取得接口
 */
public abstract class ConnectStub extends Binder implements IConnect {

    /**
     * Must be identical on both ends: the proxy writes it and onTransact enforces it.
     */
    private static final String DESCRIPTOR = "cn.bmob.newim.core.aidl.IConnect";

    static final int TRANSACTION_init = IBinder.FIRST_CALL_TRANSACTION;

    public ConnectStub() {
        // Registers this object under the descriptor, which lets queryLocalInterface find it in
        // the owning process.
        this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * 同进程时返回服务端对象本身，跨进程时返回代理
     */
    public static IConnect asInterface(IBinder obj) {
        if (obj == null) {
            return null;
        }
        IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
        if (iin instanceof IConnect) {
            return (IConnect) iin;
        }
        return new Proxy(obj);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code == TRANSACTION_init) {
            // Rejects a parcel whose token is not DESCRIPTOR before init runs.
            data.enforceInterface(DESCRIPTOR);
            init();
            // Marks success so that the proxy's readException returns normally.
            reply.writeNoException();
            return true;
        }
        // Other codes, including the system's interface queries, go to Binder's default handling.
        return super.onTransact(code, data, reply, flags);
    }

    private static class Proxy implements IConnect {

        private IBinder remote;

        Proxy(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }

        @Override
        public void init() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                // Flags 0 make the call synchronous: it blocks until the service has filled the
                // reply.
                remote.transact(TRANSACTION_init, data, reply, 0);
                reply.readException();
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
    }
}
