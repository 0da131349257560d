/*
 * Runs ResponseChecker.check on real HTTP replies. A local HttpServer answers every request with
 * the status and body held in the fields, and call() posts through ApiConnection, waits for
 * whichever ApiCallback method runs on the main looper, and records it. The fields are the only
 * state shared between the test thread and the server's handler thread, so call() must set them
 * before posting. Each test compares the recorded prefix and check result as one string.
 */
package checker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.network.ApiCallback;
import app.network.ApiConnection;
import app.network.RequestParams;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each reply goes out from a local server to a POST with a JSON body, the way ApiClient sends.
 */
@RunWith(RobolectricTestRunner.class)
public class ResponseCheckerTest {
    private HttpServer server;
    private int status;
    private String body;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, so no fixed port is needed; call() reads the
        // chosen port back through getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The POST body is read in full before replying. The reply is sent with its exact
            // UTF-8 byte length, so a non-ASCII body still gets the right length header.
            exchange.getRequestBody().readAllBytes();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Returns the check result, negated when onFailure ran instead of onSuccess. */
    private String call(int status, String body) throws Exception {
        // Set before the request goes out, because the handler reads them only when the request
        // arrives on its own thread.
        this.status = status;
        this.body = body;
        // Returns "success " or "failure " followed by the check result, depending on which
        // callback ran.
        StringBuilder calls = new StringBuilder();
        new ApiConnection().post(RuntimeEnvironment.getApplication(),
                "http://127.0.0.1:" + server.getAddress().getPort() + "/api/31/", new RequestParams(), new ApiCallback() {
            @Override
            public void onSuccess(ApiConnection c) {
                calls.append("success ").append(ResponseChecker.check(c, () -> { }));
            }

            @Override
            public void onFailure(ApiConnection c) {
                calls.append("failure ").append(ResponseChecker.check(c, () -> { }));
            }
        });
        // The callbacks are posted to the main looper, which Robolectric runs only when idled. It
        // is idled every 10 ms for up to 500 rounds, about 5 s, until one callback has appended.
        for (int i = 0; i < 500 && calls.length() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more pause and idle lets a second callback run if one was queued; it would lengthen
        // the string and fail the equality.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        return calls.toString();
    }

    @Test
    public void replyWithoutErrorIsParsed() throws Exception {
        assertEquals("success 0", call(200, "{\"error\":0,\"time\":1}"));
    }

    @Test
    public void updateRequiredReplyInvalidates() throws Exception {
        assertEquals("success 1", call(200, "{\"error\":0,\"code\":-1,\"message\":\"update\"}"));
    }

    @Test
    public void otherErrorsAreBuiltFromBodyAndStatus() throws Exception {
        assertEquals("failure -1", call(200,
                "{\"error\":1,\"code\":403,\"message\":\"no\",\"migrated_app_user_id\":\"\"}"));
        // A 500 status with an empty object also ends in onFailure with -1, the same as the error
        // reply above. The server is reused; only the fields change.
        assertEquals("failure -1", call(500, "{}"));
    }
}
