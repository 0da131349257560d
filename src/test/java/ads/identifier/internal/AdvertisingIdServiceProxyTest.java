/*
 * Runs AdvertisingIdServiceProxy against an in-process Binder that plays the service. Transaction
 * code 1 answers with a fixed id string, and any other code echoes back the int it was sent. getId
 * must therefore read a string reply, and setLimitAdTracking's boolean result shows which hint it
 * wrote.
 */
package ads.identifier.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdServiceProxyTest {
    private static final String DESCRIPTOR =
            "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    /** A service with an id and no setting of its own: it answers each query with its hint. */
    private static final class LocalService extends Binder {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // Throws unless the proxy wrote this interface token first, so a proxy using a
            // different descriptor fails the test.
            data.enforceInterface(DESCRIPTOR);
            reply.writeNoException();
            if (code == 1) {
                reply.writeString("ad-id-1");
            } else {
                // Echoing the hint lets the test see false or true come back exactly as sent.
                reply.writeInt(data.readInt());
            }
            return true;
        }
    }

    @Test
    public void readsTheIdAndSendsTheHintItIsGiven() throws Exception {
        AdvertisingIdServiceProxy proxy = new AdvertisingIdServiceProxy(new LocalService());

        assertEquals("ad-id-1", proxy.getId());
        assertFalse(proxy.setLimitAdTracking(false));
        assertTrue(proxy.setLimitAdTracking(true));
    }
}
