/*
 * A parcelable sign-in reply holding an int, a ConnectionResult and a ResolveAccountResponse. It
 * is written as three SafeParcel fields and rebuilt by SignInResponseCreator.
 */
package j3;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import com.google.android.gms.common.internal.ResolveAccountResponse;

public final class SignInResponse extends AbstractSafeParcelable {
    public static final Parcelable.Creator<SignInResponse> CREATOR = new SignInResponseCreator();
    /**
     * l is written as field 1 but has no getter here; only code in j3 can read it.
     */
    final int l;
    private final ConnectionResult m;
    private final ResolveAccountResponse n;

    /**
     * The values are stored as given without checks, so either object may be null.
     */
    SignInResponse(int i, ConnectionResult result, ResolveAccountResponse response) {
        this.l = i;
        this.m = result;
        this.n = response;
    }

    /**
     * Returned as-is; null when field 2 was absent from the parcel SignInResponseCreator read.
     */
    public final ConnectionResult getConnectionResult() {
        return this.m;
    }

    /**
     * Likewise null when field 3 was absent.
     */
    public final ResolveAccountResponse getResolveAccountResponse() {
        return this.n;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        // Field ids 1, 2 and 3 must stay the ones SignInResponseCreator switches on; a changed id
        // would be skipped there and read back as its default.
        SafeParcelWriter.writeInt(parcel, 1, this.l);
        SafeParcelWriter.writeParcelable(parcel, 2, this.m, i, false);
        SafeParcelWriter.writeParcelable(parcel, 3, this.n, i, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
