/*
 * Exercises HttpRequest, ApiConnection and ImageDownloadTask against a JDK HttpServer on a free
 * loopback port. Each context serves one case: /api answers JSON and checks Basic credentials on
 * /auth, /slow and /stall block on the release latch, and /event.zip returns a small archive. The
 * listener writes each request's final state into calls, and await polls that text until the
 * expected part shows up. The latch is released in @After, so blocked handlers return before the
 * server stops.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.coupon.model.EventInfo;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.pridatia.app.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The request layer against a local server: credentials, cancelling, timeouts, query strings, zip folders. */
@RunWith(RobolectricTestRunner.class)
public class NetworkRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AppDriver driver = new AppDriver();
    /**
     * calls collects one "finish <state>;" per finished request, and the tests compare it as a
     * whole.
     */
    private final StringBuilder calls = new StringBuilder();
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String query;
    private int received;

    private final RequestListener listener = new RequestListener() {
        public void onStart(HttpRequest r) { }
        public void onFinish(HttpRequest r) { calls.append("finish ").append(r.getState()).append(";"); }
        public void onProgress(HttpRequest r, int expected, int bytes) { received = bytes; }
    };

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and url() reads that port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler records the raw query and drains the body. Paths ending in /auth without the
        // Basic header for user:secret get 401 with a WWW-Authenticate challenge, and every other
        // request gets {"error":0}.
        server.createContext("/api", exchange -> {
            query = exchange.getRequestURI().getRawQuery();
            exchange.getRequestBody().readAllBytes();
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            byte[] body = "{\"error\":0}".getBytes(StandardCharsets.UTF_8);
            if (exchange.getRequestURI().getPath().endsWith("/auth") && !("Basic "
                    + Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.UTF_8))).equals(auth)) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"app\"");
                exchange.sendResponseHeaders(401, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.createContext("/slow", exchange -> {
            // The handler announces 16384 bytes but sends only the first 8192 before it waits, so
            // the client sees progress while the download is still open.
            exchange.sendResponseHeaders(200, 16384);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[8192]);
                out.flush();
                release.await();
                out.write(new byte[8192]);
            } catch (Exception e) {
                // the client may have gone
            }
        });
        // The request is read but never answered until release, so the client can only end through
        // its own timeout.
        server.createContext("/stall", exchange -> {
            exchange.getRequestBody().readAllBytes();
            try {
                release.await();
            } catch (InterruptedException e) {
                // the test is over
            }
            exchange.close();
        });
        server.createContext("/event.zip", exchange -> {
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            // The archive holds a folder entry followed by a file inside it, so the unpacker has
            // to handle a directory entry.
            try (ZipOutputStream z = new ZipOutputStream(zip)) {
                z.putNextEntry(new ZipEntry("theme/"));
                z.putNextEntry(new ZipEntry("theme/splash.png"));
                z.write(new byte[] {1, 2, 3});
            }
            exchange.sendResponseHeaders(200, zip.size());
            exchange.getResponseBody().write(zip.toByteArray());
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Releasing the latch first lets blocked handlers return, so stop(0) does not leave them
        // hanging.
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private String await(String text) {
        // The limit is long because the stall test waits on the request's own timeout; on failure,
        // the message is everything recorded so far.
        boolean done = driver.settleUntil(() -> calls.toString().contains(text), 45000);
        assertTrue(calls.toString(), done);
        return calls.toString();
    }

    @Test
    public void postWithCredentialsIsAnsweredAndTheyGoToItsHostOnly() throws Exception {
        HttpRequest r = new HttpRequest(context);
        r.setListener(listener);
        r.username = "user";
        r.password = "secret";
        r.setMethod("POST");
        r.send(url("/api/auth"), "{\"a\":1}");
        // The exact string shows that the request finished once, in state 2, after the server
        // accepted the credentials.
        assertEquals("finish 2;", await("finish"));

        // The request leaves a default Authenticator that gives the credentials for the loopback
        // host and null for any other host.
        assertNotNull(Authenticator.requestPasswordAuthentication("127.0.0.1", null, 80, "http", "app", "basic"));
        assertNull(Authenticator.requestPasswordAuthentication("images.example", null, 80, "http", "app", "basic"));
    }

    @Test
    public void aRequestAfterACancelledDownloadIsFinished() throws Exception {
        HttpRequest r = new HttpRequest(context);
        r.setListener(listener);
        r.send(url("/slow"), "");
        assertTrue(driver.settleUntil(() -> received > 0, 10000));
        // The task is cancelled mid-download and the server is then released; the wait is for the
        // request's cancelled flag.
        r.task.cancel(true);
        release.countDown();
        assertTrue(driver.settleUntil(() -> r.cancelled, 10000));

        // After reset, the same request object must send again and finish normally in state 2.
        r.reset();
        calls.setLength(0);
        r.send(url("/api/next"), "");
        assertEquals("finish 2;", await("finish"));
    }

    @Test
    public void aPostToAServerThatNeverAnswersEndsAfterItsTimeout() throws Exception {
        HttpRequest r = new HttpRequest(context);
        r.setListener(listener);
        r.setMethod("POST");
        r.send(url("/stall"), "{}");
        // A request to a server that never answers ends in state 3.
        assertEquals("finish 3;", await("finish"));
    }

    @Test
    public void getValuesKeepTheirSpacesAndSigns() throws Exception {
        RequestParams params = new RequestParams();
        // The value holds a space, an ampersand and an equals sign, all of which need escaping in
        // a query.
        params.body.put("keyword", "a b&c=d");
        new ApiConnection().get(context, url("/api/list"), params, new ApiCallback() {
            public void onSuccess(ApiConnection c) { calls.append("success;"); }
            public void onFailure(ApiConnection c) { calls.append("failure;"); }
        });
        assertEquals("success;", await(";"));
        // The space is sent as %20, not +, and & and = are escaped, so the value stays one
        // parameter.
        assertEquals("keyword=a%20b%26c%3Dd", query);
    }

    @Test
    public void aZipWithAFolderIsUnpacked() throws Exception {
        EventInfo info = new EventInfo();
        // loadInBackground runs on the test thread here and returns the same EventInfo it was
        // given. The file inside the zip's folder ends up at event/splash.png under the files
        // directory.
        assertEquals(info, new ImageDownloadTask(context, url("/event.zip"), info).loadInBackground());
        assertTrue(new File(context.getDir("files", Context.MODE_PRIVATE), "event/splash.png").isFile());
    }
}
