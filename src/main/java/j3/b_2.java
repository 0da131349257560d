package j3;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

public final class b_2 extends n2.a_2 implements j2.k_2 {
    public static final Parcelable.Creator<b_2> CREATOR = new c_2();
    final int l;
    private int m;
    private Intent n;

    public b_2() {
        // The default instance carries version 2, result code 0 and no intent, so z() on it
        // returns Status.r.
        this(2, 0, null);
    }

    b_2(int i, int resultCode, Intent intent) {
        this.l = i;
        this.m = resultCode;
        this.n = intent;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int start = n2.c_2.a(parcel);
        // Field ids 1 to 3 must match the ids c_2 reads back.
        n2.c_2.l(parcel, 1, this.l);
        n2.c_2.l(parcel, 2, this.m);
        n2.c_2.p(parcel, 3, this.n, i, false);
        n2.c_2.b(parcel, start);
    }

    @Override
    public final Status z() {
        return this.m == 0 ? Status.r : Status.v;
    }
}
