/*
 * Binder-side dispatcher for the version service. The constructor registers this object under the
 * interface descriptor string, and onTransact routes each incoming code. Interface queries get the
 * descriptor back. getVersion calls the subclass and writes its result after the no-exception
 * marker. Unknown codes fall through to Binder's own handling.
 */
package sasc.android.smartcardio;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Local-side IPC implementation stub class.
 */
public abstract class RemoteServiceStub extends Binder implements IRemoteService {

    public RemoteServiceStub() {
        // Registering the descriptor lets queryLocalInterface with the same string return this
        // object directly.
        this.attachInterface(this, "sasc.android.smartcardio.IRemoteSmartcardioService");
    }

    /**
     *
     * @return
     */
    @Override
    public IBinder asBinder() {
        return this;
    }

    /* (non-Javadoc)
     * @see android.os.Binder#onTransact(int, android.os.Parcel, android.os.Parcel, int)
     */
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case INTERFACE_TRANSACTION: {
                reply.writeString("sasc.android.smartcardio.IRemoteSmartcardioService");
                return true;
            }
            case TRANSACTION_foo: {
                // enforceInterface requires the caller to have written the matching descriptor
                // token first.
                data.enforceInterface("sasc.android.smartcardio.IRemoteSmartcardioService");
                // These values are read in order and discarded: int, long, int, float, double,
                // string. The reply holds only the no-exception marker.
                data.readInt();
                data.readLong();
                data.readInt();
                data.readFloat();
                data.readDouble();
                data.readString();
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_getVersion: {
                data.enforceInterface("sasc.android.smartcardio.IRemoteSmartcardioService");
                int _result = this.getVersion();
                // The exception status must precede the int, because callers read them in that
                // order.
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }
            default: {
                return super.onTransact(code, data, reply, flags);
            }

        }

    }
    /**
     * Callers must send exactly these codes: getVersion is FIRST_CALL_TRANSACTION and foo is the
     * code after it.
     */
    static final int TRANSACTION_foo = (IBinder.FIRST_CALL_TRANSACTION + 1);

    static final int TRANSACTION_getVersion = (IBinder.FIRST_CALL_TRANSACTION);

}
