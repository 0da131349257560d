package j3;

import android.os.Parcel;
import android.os.Parcelable;

import m2.k0_2;

public final class m_2 implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = n2.b_2.y(parcel);
        // Defaults survive for any missing field: version 0, result and response null. V() and W()
        // then return those nulls.
        int version = 0;
        i2.b_2 result = null;
        k0_2 response = null;
        while (parcel.dataPosition() < end) {
            int header = n2.b_2.r(parcel);
            int fieldId = n2.b_2.l(header);
            if (fieldId == 1) {
                version = n2.b_2.t(parcel, header);
            } else if (fieldId == 2) {
                result = n2.b_2.e(parcel, header, i2.b_2.CREATOR);
            } else if (fieldId != 3) {
                // Ids other than 1 to 3 go to n2.b_2.x.
                n2.b_2.x(parcel, header);
            } else {
                response = n2.b_2.e(parcel, header, k0_2.CREATOR);
            }
        }
        n2.b_2.k(parcel, end);
        return new l_2(version, result, response);
    }

    @Override
    public final Object[] newArray(int i) {
        return new l_2[i];
    }
}
