package j3;

import android.os.Parcel;
import android.os.Parcelable;

import m2.i0_2;

public final class k_2 implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = n2.b_2.y(parcel);
        // A missing field 1 leaves version at 0, and a missing field 2 leaves payload null.
        int version = 0;
        i0_2 payload = null;
        while (parcel.dataPosition() < end) {
            int header = n2.b_2.r(parcel);
            int fieldId = n2.b_2.l(header);
            if (fieldId == 1) {
                version = n2.b_2.t(parcel, header);
            } else if (fieldId != 2) {
                // Unrecognised ids are handed to n2.b_2.x rather than rejected.
                n2.b_2.x(parcel, header);
            } else {
                payload = n2.b_2.e(parcel, header, i0_2.CREATOR);
            }
        }
        n2.b_2.k(parcel, end);
        return new j_2(version, payload);
    }

    @Override
    public final Object[] newArray(int i) {
        return new j_2[i];
    }
}
