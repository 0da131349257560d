/*
 * Writes a b_2 built from (2, 1, null) to a Parcel, reads it back through its CREATOR, and checks
 * that l and the status come through.
 */
package j3;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelRoundTripTest {
    @Test
    public void authAccountResultSurvivesTheParcel() {
        Parcel parcel = Parcel.obtain();
        new b_2(2, 1, null).writeToParcel(parcel, 0);
        // Rewinds to the start, so createFromParcel reads what writeToParcel wrote.
        parcel.setDataPosition(0);

        b_2 copy = b_2.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(2, copy.l);
        assertEquals(Status.RESULT_CANCELED, copy.getStatus());
    }
}
