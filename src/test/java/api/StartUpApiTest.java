/*
 * Runs the first start-up API calls against StandInServer. Each listener appends one token for its
 * outcome: "urls", "sent", "reset" or the received title on success, "error <code>" on failure,
 * and "update" from invalidate. await waits until anything has been logged, then returns and
 * clears it. The first test chains the URL table, the server time and SDK init into a hashed key.
 * The second forces one failure and then a minimum version that makes every call report
 * invalidate.
 */
package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.coupon.model.ApiResponse;
import app.listener.FillListener;
import app.listener.FocusListener;
import app.listener.LayerListener;
import app.listener.ResetListener;
import app.managers.UrlManager;
import app.managers.UserSession;
import app.util.SessionInitializer;
import app.web.helpers.SdkFacade;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import jp.pridatia.app.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** Issue 3: the start-up's first API steps against the stand-in server, an app error and the update-required reply. */
@RunWith(RobolectricTestRunner.class)
public class StartUpApiTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AppDriver driver = new AppDriver();
    private final StringBuilder calls = new StringBuilder();

    private final LayerListener urls = new LayerListener() {
        public void begin(ApiResponse response) { calls.append("error ").append(response.getCode()); }
        public void finish() { calls.append("urls"); }
        public void invalidate() { calls.append("update"); }
    };

    private final FocusListener time = new FocusListener() {
        public void focus(ApiResponse response) { calls.append("error ").append(response.getCode()); }
        public void setTitle(String title) { calls.append(title); }
        public void invalidate() { calls.append("update"); }
    };

    private final FillListener push = new FillListener() {
        public void close() { calls.append("sent"); }
        public void open(ApiResponse response) { calls.append("error ").append(response.getCode()); }
        public void invalidate() { calls.append("update"); }
    };

    private final ResetListener passcodeReset = new ResetListener() {
        public void clear() { calls.append("reset"); }
        public void reset(ApiResponse response) { calls.append("error ").append(response.getCode()); }
        public void invalidate() { calls.append("update"); }
    };

    @Before
    public void start() throws Exception {
        StandInServer.start();
    }

    @After
    public void stop() {
        StandInServer.stop();
    }

    /**
     * Clearing after reading makes each call's result stand alone; the assertion fails if nothing
     * arrives within the 10000 limit.
     */
    private String await() {
        assertTrue(driver.settleUntil(() -> calls.length() > 0, 10000));
        String result = calls.toString();
        calls.setLength(0);
        return result;
    }

    @Test
    public void urlTableThenServerTimeGiveTheAuthKey() throws Exception {
        UrlManager.getInstance().fetchUrls(context, urls);
        assertEquals("urls", await());
        // Each of these ids must resolve in the table that fetchUrls just loaded.
        for (String id : new String[] {"API-03", "API-31", "API-39", "WEB-01", "WEB-14", "WEB-19"}) {
            assertNotNull(id, UrlManager.getInstance().getUrlById(id));
        }

        new SessionInitializer().init(context, time);
        // time's setTitle receives the server time string, so that is what await returns here.
        String serverTime = await();
        // At least 12 characters are needed for substring(2, 12) below.
        assertTrue(serverTime, serverTime.length() >= 12);
        UserSession.getInstance().setUserId("10000001");
        new SdkFacade().initSdk(context, serverTime);
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((serverTime.substring(2, 12) + ":10000001").getBytes(StandardCharsets.UTF_8));
        // BigInteger with signum 1 keeps the 32-byte digest positive, and %064x pads it with zeros
        // back to 64 hex digits even when it has leading zero bytes.
        assertEquals(String.format("%064x", new BigInteger(1, digest)), UserSession.getInstance().getHashedKey());
    }

    @Test
    public void appErrorAndUpdateRequiredReachTheListener() throws Exception {
        UrlManager.getInstance().fetchUrls(context, urls);
        assertEquals("urls", await());
        // Only the next API-31 request answers 403; the time listener receiving "error 403" shows
        // that init makes that request.
        StandInServer.failNext("API-31", 403, "not allowed");
        new SessionInitializer().init(context, time);
        assertEquals("error 403", await());

        // From here on, every call checked below, including fetchUrls, must reach invalidate and
        // log "update".
        StandInServer.setMinimumVersion("9.0");
        new SessionInitializer().init(context, time);
        assertEquals("update", await());
        new UserProfileApi().updatePushEndpoint(context, "token-1", push);
        assertEquals("update", await());
        new PasscodeResetRequester().requestReset(context, passcodeReset);
        assertEquals("update", await());
        UrlManager.getInstance().fetchUrls(context, urls);
        assertEquals("update", await());
    }
}
