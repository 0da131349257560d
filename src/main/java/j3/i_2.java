package j3;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class i_2 implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = n2.b_2.y(parcel);
        ArrayList<String> list = null;
        // Both stay null when their field is absent, so a parcel without field 2 yields an h_2
        // whose z() returns Status.v.
        String str = null;
        while (parcel.dataPosition() < end) {
            int header = n2.b_2.r(parcel);
            int fieldId = n2.b_2.l(header);
            if (fieldId == 1) {
                list = n2.b_2.h(parcel, header);
            } else if (fieldId != 2) {
                n2.b_2.x(parcel, header);
            } else {
                str = n2.b_2.f(parcel, header);
            }
        }
        n2.b_2.k(parcel, end);
        return new h_2(list, str);
    }

    @Override
    public final Object[] newArray(int i) {
        return new h_2[i];
    }
}
