package j3;

import android.os.Parcel;
import android.os.Parcelable;

import m2.i0_2;

public final class j_2 extends n2.a_2 {
    public static final Parcelable.Creator<j_2> CREATOR = new k_2();
    final i0_2 m;
    final int l;

    j_2(int i, i0_2 payload) {
        this.l = i;
        this.m = payload;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int start = n2.c_2.a(parcel);
        // Field ids 1 and 2 are the ids k_2 reads back, so keep them in step.
        n2.c_2.l(parcel, 1, this.l);
        n2.c_2.p(parcel, 2, this.m, i, false);
        n2.c_2.b(parcel, start);
    }
}
