/*
 * A parcelable sign-in request made of an int and a ResolveAccountRequest. It is written as a
 * SafeParcel object whose fields SignInRequestCreator reads back.
 */
package j3;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import com.google.android.gms.common.internal.ResolveAccountRequest;

public final class SignInRequest extends AbstractSafeParcelable {
    public static final Parcelable.Creator<SignInRequest> CREATOR = new SignInRequestCreator();
    final ResolveAccountRequest m;
    final int l;

    /**
     * The constructor is package-private, so outside j3 only CREATOR builds instances.
     */
    SignInRequest(int i, ResolveAccountRequest payload) {
        this.l = i;
        this.m = payload;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        // Field ids 1 and 2 are the ids SignInRequestCreator reads back, so keep them in step.
        SafeParcelWriter.writeInt(parcel, 1, this.l);
        // The flags i given to writeToParcel are passed on to m's own write.
        SafeParcelWriter.writeParcelable(parcel, 2, this.m, i, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
