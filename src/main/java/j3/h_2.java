/*
 * A Play services Result parcelable holding a string list and a single string. They are written as
 * safe-parcel fields 1 and 2, which i_2 reads back to rebuild it. Only the single string decides
 * the status.
 */
package j3;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import com.google.android.gms.common.api.Status;

import java.util.List;

public final class h_2 extends AbstractSafeParcelable implements Result {
    public static final Parcelable.Creator<h_2> CREATOR = new i_2();
    private final List<String> l;
    private final String m;

    public h_2(List<String> list, String str) {
        this.l = list;
        this.m = str;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        // With the last argument false, a null list or string is left out of the parcel, and i_2
        // then leaves that field null.
        SafeParcelWriter.writeStringList(parcel, 1, this.l, false);
        SafeParcelWriter.writeString(parcel, 2, this.m, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }

    @Override
    public final Status getStatus() {
        // Only the string decides the result. Any non-null value, even an empty one, gives
        // Status.RESULT_SUCCESS, and the list is never consulted.
        return this.m != null ? Status.RESULT_SUCCESS : Status.RESULT_CANCELED;
    }
}
