package com.google.android.gms.measurement.internal;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the measurement library's conditional user property parcel (not served here), as
 * measurement.binder.MeasurementServiceStub reads it: the tree uses only its CREATOR, so it
 * carries no fields.
 */
public final class d_2 implements Parcelable {
    public static final Creator<d_2> CREATOR = new Creator<d_2>() {
        @Override
        public d_2 createFromParcel(Parcel in) {
            // Reads nothing from in, unlike the library's parcel, which reads its fields.
            return new d_2();
        }

        @Override
        public d_2[] newArray(int size) {
            return new d_2[size];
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
