package j3;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public final class c_2 implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = n2.b_2.y(parcel);
        int version = 0;
        Intent intent = null;
        // Fields missing from the parcel keep these defaults. A missing result code reads as 0,
        // which b_2.z() maps to Status.r.
        int resultCode = 0;
        while (parcel.dataPosition() < end) {
            int header = n2.b_2.r(parcel);
            int fieldId = n2.b_2.l(header);
            if (fieldId == 1) {
                version = n2.b_2.t(parcel, header);
            } else if (fieldId == 2) {
                resultCode = n2.b_2.t(parcel, header);
            } else if (fieldId != 3) {
                // Ids other than 1 to 3 go to n2.b_2.x instead of failing.
                n2.b_2.x(parcel, header);
            } else {
                intent = n2.b_2.e(parcel, header, Intent.CREATOR);
            }
        }
        n2.b_2.k(parcel, end);
        return new b_2(version, resultCode, intent);
    }

    @Override
    public final Object[] newArray(int i) {
        return new b_2[i];
    }
}
