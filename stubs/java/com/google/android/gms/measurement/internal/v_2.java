package com.google.android.gms.measurement.internal;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the measurement library's event parcel (not served here), as
 * measurement.binder.MeasurementServiceStub reads it: the tree uses only its CREATOR, so it
 * carries no fields.
 */
public final class v_2 implements Parcelable {
    public static final Creator<v_2> CREATOR = new Creator<v_2>() {
        @Override
        public v_2 createFromParcel(Parcel in) {
            // Reads nothing from in, unlike the library's parcel, which reads its fields.
            return new v_2();
        }

        @Override
        public v_2[] newArray(int size) {
            return new v_2[size];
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
