package ads.identifier.internal;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for Play services' advertising-id service interface (not served here), with the two
 * calls AdvertisingIdServiceProxy makes: code 1 the id, code 2 the limit-ad-tracking state.
 */
public interface AdvertisingIdService extends IInterface {
    String getId() throws RemoteException;

    boolean setLimitAdTracking(boolean enabled) throws RemoteException;
}
