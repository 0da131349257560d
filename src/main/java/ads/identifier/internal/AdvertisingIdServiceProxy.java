/*
 * Typed client for the advertising-ID Binder service. Each method writes its arguments, sends a
 * fixed transaction code through the base class, and reads one value from the reply before
 * recycling it.
 */
package ads.identifier.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class AdvertisingIdServiceProxy
        extends AdvertisingIdProxyBase implements AdvertisingIdService {
    AdvertisingIdServiceProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    @Override
    public final boolean setLimitAdTracking(boolean enabled) throws RemoteException {
        Parcel parcel = newRequestParcel();
        ParcelUtils.writeBoolean(parcel, enabled);
        // Transaction code 2 selects this call, and the first value in the reply is read back as
        // the result.
        parcel = transactAndReadParcel(2, parcel);
        boolean result = ParcelUtils.readBoolean(parcel);
        parcel.recycle();
        return result;
    }

    @Override
    public final String getId() throws RemoteException {
        Parcel parcel = newRequestParcel();
        parcel = transactAndReadParcel(1, parcel);
        String readString = parcel.readString();
        parcel.recycle();
        return readString;
    }
}
