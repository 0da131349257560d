/*
 * Receives binder transactions under the descriptor it passes to zab and sorts them by code.
 * Subclasses implement onSignInResponse, the only method that any transaction reaches.
 */
package j3;

import android.os.Parcel;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.internal.base.zab;
import com.google.android.gms.internal.base.zac;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

public abstract class SignInCallbacksStub extends zab implements ISignInCallbacks {
    public SignInCallbacksStub() {
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }

    @Override
    protected final boolean dispatchTransaction(int i, Parcel parcel, Parcel reply, int flags) {
        // Only code 8 hands its argument on, to onSignInResponse. Codes 3, 4, 6, 7 and 9 read their
        // arguments and still acknowledge the call.
        if (i == 3) {
            // Each zac.zaa call here is given the parcel and one CREATOR in a fixed order; for
            // every code except 8 the results are discarded.
            zac.zaa(parcel, ConnectionResult.CREATOR);
            zac.zaa(parcel, b_2.CREATOR);
        } else if (i == 4 || i == 6) {
            zac.zaa(parcel, Status.CREATOR);
        } else if (i == 7) {
            zac.zaa(parcel, Status.CREATOR);
            zac.zaa(parcel, GoogleSignInAccount.CREATOR);
        } else if (i == 8) {
            onSignInResponse(zac.zaa(parcel, SignInResponse.CREATOR));
        } else if (i == 9) {
            zac.zaa(parcel, h_2.CREATOR);
        } else {
            // Any other code returns false and writes no reply.
            return false;
        }
        // writeNoException puts the no-exception marker at the head of the reply before true is
        // returned.
        reply.writeNoException();
        return true;
    }
}
