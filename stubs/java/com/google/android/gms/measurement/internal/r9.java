package com.google.android.gms.measurement.internal;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the measurement library's user attribute parcel (not served here), as
 * measurement.binder.MeasurementServiceStub reads it: the tree uses only its CREATOR, so it
 * carries no fields.
 */
public final class r9 implements Parcelable {
    public static final Creator<r9> CREATOR = new Creator<r9>() {
        @Override
        public r9 createFromParcel(Parcel in) {
            // Reads nothing from in, unlike the library's parcel, which reads its fields.
            return new r9();
        }

        @Override
        public r9[] newArray(int size) {
            return new r9[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
    }
}
