package j3;

import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

public abstract class e_2 extends y2.b_2 implements f_2 {
    public e_2() {
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }

    @Override
    protected final boolean m0(int i, Parcel parcel, Parcel reply, int flags) {
        // Only code 8 hands its decoded argument on, to Z. Codes 3, 4, 6, 7 and 9 read their
        // arguments and still acknowledge the call.
        if (i == 3) {
            y2.c_2.a(parcel, i2.b_2.CREATOR);
            y2.c_2.a(parcel, b_2.CREATOR);
        } else if (i == 4 || i == 6) {
            y2.c_2.a(parcel, Status.CREATOR);
        } else if (i == 7) {
            y2.c_2.a(parcel, Status.CREATOR);
            y2.c_2.a(parcel, GoogleSignInAccount.CREATOR);
        } else if (i == 8) {
            Z(y2.c_2.a(parcel, l_2.CREATOR));
        } else if (i == 9) {
            y2.c_2.a(parcel, h_2.CREATOR);
        } else {
            // Any other code returns false and writes no reply.
            return false;
        }
        reply.writeNoException();
        return true;
    }
}
