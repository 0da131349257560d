package j3;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import java.util.List;

public final class h_2 extends n2.a_2 implements j2.k_2 {
    public static final Parcelable.Creator<h_2> CREATOR = new i_2();
    private final List<String> l;
    private final String m;

    public h_2(List<String> list, String str) {
        this.l = list;
        this.m = str;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int start = n2.c_2.a(parcel);
        n2.c_2.s(parcel, 1, this.l, false);
        n2.c_2.q(parcel, 2, this.m, false);
        n2.c_2.b(parcel, start);
    }

    @Override
    public final Status z() {
        // Only the string decides the result. Any non-null value, even an empty one, gives
        // Status.r, and the list is never consulted.
        return this.m != null ? Status.r : Status.v;
    }
}
