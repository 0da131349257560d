/*
 * Rebuilds a SignInResponse by walking the SafeParcel field headers up to the object's end,
 * keeping ids 1, 2 and 3 and passing each one to its own reader.
 */
package j3;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import com.google.android.gms.common.internal.ResolveAccountResponse;

public final class SignInResponseCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Defaults survive for any missing field: version 0, result and response null.
        // getConnectionResult() and getResolveAccountResponse() then return those nulls.
        int version = 0;
        ConnectionResult result = null;
        ResolveAccountResponse response = null;
        // Field order does not matter here. A repeated id keeps the last value read; for example,
        // two field-2 entries leave the second ConnectionResult.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId == 1) {
                version = SafeParcelReader.readInt(parcel, header);
            } else if (fieldId == 2) {
                result = SafeParcelReader.createParcelable(parcel, header, ConnectionResult.CREATOR);
            } else if (fieldId != 3) {
                // Ids other than 1 to 3 go to SafeParcelReader.skipUnknownField.
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                response = SafeParcelReader.createParcelable(parcel, header, ResolveAccountResponse.CREATOR);
            }
        }
        // Runs after the loop, so a parse that ends anywhere other than end fails before any
        // SignInResponse exists.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new SignInResponse(version, result, response);
    }

    @Override
    public final Object[] newArray(int i) {
        // Returns an array of nulls with the requested length, as Parcelable.Creator requires for
        // typed arrays.
        return new SignInResponse[i];
    }
}
