/*
 * Builds and sends Binder requests for a remote interface. newRequestParcel starts a request
 * stamped with the interface token, and transactAndReadParcel sends it and returns the reply,
 * which the caller must recycle.
 */
package ads.identifier.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class AdvertisingIdProxyBase implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    protected AdvertisingIdProxyBase(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor  = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    }

    @Override
    public final IBinder asBinder() {
        return remote;
    }

    protected final Parcel newRequestParcel() {
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(descriptor);
        return parcel;
    }

    protected final Parcel transactAndReadParcel(int i, Parcel parcel) throws RemoteException {
        Parcel p2 = Parcel.obtain();
        try {
            // Flags 0 make this a blocking call. The request is always recycled in finally.
            // readException rethrows an exception the service wrote into the reply, and in that
            // case the reply is recycled as well.
            remote.transact(i, parcel, p2, 0);
            p2.readException();
        } catch (RuntimeException ex) {
            p2.recycle();
            throw ex;
        } finally {
            parcel.recycle();
        }
        return p2;
    }
}
