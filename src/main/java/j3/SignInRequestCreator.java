/*
 * Rebuilds a SignInRequest from a SafeParcel object by reading field headers up to the object's
 * end position and keeping only fields 1 and 2.
 */
package j3;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import com.google.android.gms.common.internal.ResolveAccountRequest;

public final class SignInRequestCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // A missing field 1 leaves version at 0, and a missing field 2 leaves payload null.
        int version = 0;
        ResolveAccountRequest payload = null;
        // Fields may arrive in any order; if an id appears twice, the later value overwrites the
        // earlier one.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId == 1) {
                version = SafeParcelReader.readInt(parcel, header);
            } else if (fieldId != 2) {
                // Unrecognised ids are handed to SafeParcelReader.skipUnknownField rather than rejected.
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                payload = SafeParcelReader.createParcelable(parcel, header, ResolveAccountRequest.CREATOR);
            }
        }
        // Checks that reading stopped exactly at the end that validateObjectHeader returned,
        // before the object is built.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new SignInRequest(version, payload);
    }

    @Override
    public final Object[] newArray(int i) {
        // The array slots start as null, as in any new Java object array.
        return new SignInRequest[i];
    }
}
