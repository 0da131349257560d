package j3;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class g_2 extends y2.a_2 {
    g_2(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.signin.internal.ISignInService");
    }

    public final void p0(j_2 request, f_2 callbacks) throws RemoteException {
        Parcel parcel = m0();
        y2.c_2.b(parcel, request);
        y2.c_2.c(parcel, callbacks);
        // The request is written before the callbacks, under code 12. The receiving side reads
        // them in that order.
        n0(12, parcel);
    }
}
