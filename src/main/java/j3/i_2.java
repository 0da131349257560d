/*
 * Rebuilds an h_2 by scanning field headers up to the end offset from validateObjectHeader. Field
 * 1 becomes the string list, field 2 becomes the string, and any other id is skipped.
 */
package j3;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

public final class i_2 implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        ArrayList<String> list = null;
        // Both stay null when their field is absent, so a parcel without field 2 yields an h_2
        // whose getStatus() returns Status.RESULT_CANCELED.
        String str = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId == 1) {
                list = SafeParcelReader.createStringList(parcel, header);
            } else if (fieldId != 2) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                str = SafeParcelReader.createString(parcel, header);
            }
        }
        // Throws if the scan did not stop exactly at the recorded end offset.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new h_2(list, str);
    }

    @Override
    public final Object[] newArray(int i) {
        return new h_2[i];
    }
}
