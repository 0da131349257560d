/*
 * Sends sign-in requests across a binder: signIn writes the request and the callbacks into a
 * parcel from zaa() and hands that parcel to zab with code 12.
 */
package j3;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.base.zaa;
import com.google.android.gms.internal.base.zac;

public final class SignInServiceProxy extends zaa {
    SignInServiceProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.signin.internal.ISignInService");
    }

    /**
     * Declares RemoteException, so every caller must handle it.
     */
    public final void signIn(SignInRequest request, ISignInCallbacks callbacks) throws RemoteException {
        Parcel parcel = zaa();
        zac.zaa(parcel, request);
        zac.zaa(parcel, callbacks);
        // The request is written before the callbacks, under code 12. The receiving side reads
        // them in that order.
        zab(12, parcel);
    }
}
