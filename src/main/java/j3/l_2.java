package j3;

import android.os.Parcel;
import android.os.Parcelable;

import m2.k0_2;

public final class l_2 extends n2.a_2 {
    public static final Parcelable.Creator<l_2> CREATOR = new m_2();
    final int l;
    private final i2.b_2 m;
    private final k0_2 n;

    l_2(int i, i2.b_2 result, k0_2 response) {
        this.l = i;
        this.m = result;
        this.n = response;
    }

    /**
     * Returned as-is. It is null when field 2 was absent from the parcel m_2 read.
     */
    public final i2.b_2 V() {
        return this.m;
    }

    /**
     * Likewise null when field 3 was absent.
     */
    public final k0_2 W() {
        return this.n;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int start = n2.c_2.a(parcel);
        n2.c_2.l(parcel, 1, this.l);
        n2.c_2.p(parcel, 2, this.m, i, false);
        n2.c_2.p(parcel, 3, this.n, i, false);
        n2.c_2.b(parcel, start);
    }
}
