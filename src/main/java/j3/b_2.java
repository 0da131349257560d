/*
 * A Play services Result parcelable that carries a version, a result code and an optional Intent.
 * getStatus treats result code 0 as success and any other code as canceled. writeToParcel stores
 * the three values as safe-parcel fields 1, 2 and 3, which c_2 reads back by id to rebuild the
 * object.
 */
package j3;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import com.google.android.gms.common.api.Status;

public final class b_2 extends AbstractSafeParcelable implements Result {
    public static final Parcelable.Creator<b_2> CREATOR = new c_2();
    final int l;
    private int m;
    private Intent n;

    public b_2() {
        // The default instance carries version 2, result code 0 and no intent, so getStatus() on it
        // returns Status.RESULT_SUCCESS.
        this(2, 0, null);
    }

    b_2(int i, int resultCode, Intent intent) {
        this.l = i;
        this.m = resultCode;
        this.n = intent;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, this.l);
        SafeParcelWriter.writeInt(parcel, 2, this.m);
        SafeParcelWriter.writeParcelable(parcel, 3, this.n, i, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }

    @Override
    public final Status getStatus() {
        // Example: result code 0 gives RESULT_SUCCESS, while 1 or -1 gives RESULT_CANCELED.
        return this.m == 0 ? Status.RESULT_SUCCESS : Status.RESULT_CANCELED;
    }
}
