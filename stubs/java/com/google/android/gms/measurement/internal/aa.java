package com.google.android.gms.measurement.internal;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the measurement library's app metadata parcel (not served here), as
 * measurement.binder.MeasurementServiceStub reads it: the tree uses only its CREATOR, so it
 * carries no fields.
 */
public final class aa implements Parcelable {
    public static final Creator<aa> CREATOR = new Creator<aa>() {
        @Override
        public aa createFromParcel(Parcel in) {
            // Reads nothing from in, unlike the library's parcel, which reads its fields.
            return new aa();
        }

        @Override
        public aa[] newArray(int size) {
            return new aa[size];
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
