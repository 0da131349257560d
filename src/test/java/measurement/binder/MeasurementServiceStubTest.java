/*
 * Checks that a hand-built call with transaction code 14 reaches getUserProperties with its
 * arguments read in the order they were written, and that the result comes back as a typed list of
 * Bundles. Service folds its arguments into one string, so one assertion on the reply shows both
 * the values that arrived and their order.
 */
package measurement.binder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import com.google.android.gms.measurement.internal.aa;
import com.google.android.gms.measurement.internal.d_2;
import com.google.android.gms.measurement.internal.r9;
import com.google.android.gms.measurement.internal.v_2;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies working Parcel and Bundle classes, which a plain JVM test lacks.
 */
@RunWith(RobolectricTestRunner.class)
public class MeasurementServiceStubTest {
    /** A service that answers user-property queries with one property naming what it was asked. */
    private static final class Service extends MeasurementServiceStub {
        @Override
        public List getUserProperties(String originApp, String subjectId, boolean includeInternal, aa metadata) {
            Bundle property = new Bundle();
            property.putString("query", originApp + "/" + subjectId + "/" + includeInternal + "/" + (metadata != null));
            return Collections.singletonList(property);
        }

        /**
         * The remaining overrides do nothing or return null, so only getUserProperties shapes the
         * reply checked below.
         */
        public String getAppInstanceId(aa m) { return null; }
        public void logEvent(r9 e, aa m) { }
        public List getConditionalUserProperties(String a, String b, String c) { return null; }
        public void onAppStop(aa m) { }
        public void clearConditionalUserProperty(d_2 p) { }
        public void onAppStart(aa m) { }
        public void setDefaultEventParameters(Bundle b, aa m) { }
        public List getUserPropertiesByName(String a, String b, String c, boolean d) { return null; }
        public byte[] fetchConfigBytes(v_2 e, String s) { return null; }
        public void setEventTimestamp(long t, String a, String b, String c) { }
        public void setConditionalUserProperty(d_2 p, aa m) { }
        public void resetUserData(aa m) { }
        public List getConditionalUserPropertiesForApp(String a, String b, aa m) { return null; }
        public void setUserProperty(v_2 e, String a, String b) { }
        public void storeEvent(v_2 e, aa m) { }
        public void resetAnalyticsData(aa m) { }
        public List getAllUserProperties(aa m, boolean b) { return null; }
    }

    @Test
    public void dispatchesUserPropertyQueryInTheOrderTheCallerWrote() throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.google.android.gms.measurement.internal.IMeasurementService");
        data.writeString("app");
        data.writeString("user-7");
        // Read as includeInternal: any nonzero int means true, which gives the third "true".
        data.writeInt(1);
        // Presence flag for the metadata: 1 means an aa follows, which gives the fourth "true"; 0
        // would give null.
        data.writeInt(1);
        // Writes no bytes because aa has no fields, so the data ends right after the flag.
        new aa().writeToParcel(data, 0);

        // Binder.transact rewinds data before calling onTransact and rewinds reply afterwards, so
        // neither parcel needs setDataPosition(0) here.
        assertTrue(new Service().transact(14, data, reply, 0));

        // Consumes the status header at the front of the reply and rethrows any exception the
        // service reported.
        reply.readException();
        // Reads a count, then each Bundle behind its own presence flag.
        List<Bundle> properties = reply.createTypedArrayList(Bundle.CREATOR);
        assertEquals("app/user-7/true/true", properties.get(0).getString("query"));
        data.recycle();
        reply.recycle();
    }
}
