/*
 * Checks which loads carry the app's headers, and how web screens handle failures and links after
 * their first page. page waits for a new screen of a given class, different from the one last
 * recorded in shown, and unwraps ExtendFrameWebView to reach the WebView the app loads into. Links
 * go through AppDriver.followLink, and failures through failLoad, which plays a main-frame offline
 * error through the page's WebViewClient; notFoundShown then checks and closes the 404 dialog. The
 * first two tests start with a registered user, while the how-to test starts the app without
 * registering.
 */
package jp.pridatia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import app.web.CouponWebFragment;
import app.web.HowToUseFragment;
import app.web.TopicWebViewFragment;
import app.web.WebPageFragment;
import app.web.WebPageFragment3;

import java.util.Map;

import jp.co.kintetsudept.app.kintetsudept.R;
import jp.pridatia.app.Core.Views.ExtendFrameWebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/** The rules the web pages (J14) rest on: whom they send the app's headers, and what reaches them after the first page. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesRulesTest {
    private final AppDriver app = new AppDriver();
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void stop() {
        app.stop();
    }

    /**
     * The screen page last returned. The next call waits for a different instance, so two screens
     * of the same class in a row are told apart.
     */
    private Fragment shown;

    /** The WebView of the screen shown, once a new screen of this class shows. */
    private WebView page(Class<? extends Fragment> screen) {
        // Comparing with shown makes the wait skip the screen already returned, as when one topic
        // page opens another.
        assertTrue(screen.getSimpleName(), app.settleUntil(() -> screen.isInstance(app.currentScreen()) && app.currentScreen() != shown, 15000));
        app.settle(300);
        shown = app.currentScreen();
        View view = shown.getView().findViewById(R.id.content_web);
        // Some screens wrap the WebView in ExtendFrameWebView; getExWebView gives the inner view,
        // whose loads are recorded.
        return view instanceof ExtendFrameWebView ? ((ExtendFrameWebView) view).getExWebView() : (WebView) view;
    }

    /** Whether the page was asked for with the app's cookie, device id and bearer. */
    private static boolean sentAppHeaders(WebView page) {
        Map<String, String> headers = shadowOf(page).getLastAdditionalHttpHeaders();
        // A page with no recorded extra headers reads as false; all three headers must be present
        // for true.
        return headers != null && headers.containsKey("Cookie") && headers.containsKey("X-Pridatia-DeviceId")
                && headers.containsKey("Authorization");
    }

    /** The host's part: the page's main frame cannot be loaded (no network). */
    private static void failLoad(WebView page) {
        String url = shadowOf(page).getLastLoadedUrl();
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
        shadowOf(page).getWebViewClient().onPageStarted(page, url, null);
        shadowOf(page).getWebViewClient().onReceivedError(page, request, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_INTERNET_DISCONNECTED"; }
        });
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
    }

    /** The not-found dialog shows; it is closed. */
    private void notFoundShown() {
        assertTrue(app.settleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 2000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.err_code_404), shadowOf(dialog).getMessage().toString());
        // dismiss closes the dialog without picking a button, so only the report itself is
        // checked.
        dialog.dismiss();
        ShadowAlertDialog.reset();
    }

    private static String topicLink(String url) {
        // action=3 with id 101 opens a topic page for the url. Uri.encode keeps the url's own
        // characters from splitting the link's query.
        return "pridatia-app://?action=3&id=101&is_favorite=0&favorite=0&url=" + Uri.encode(url);
    }

    @Test
    public void appHeadersGoToTheAppsOwnHostOnly() throws Exception {
        StandInServer.start();
        StandInServer.setEventTheme(false);
        AppDriver.registerUser();
        app.launch();
        String own = context.getString(R.string.app_url);

        AppDriver.followLink(page(WebPageFragment3.class), topicLink(own + "web/03/101"));
        WebView topic = page(TopicWebViewFragment.class);
        // A page on the app's own host loads with the headers.
        assertEquals(own + "web/03/101", shadowOf(topic).getLastLoadedUrl());
        assertTrue(sentAppHeaders(topic));

        // Links of a page to pages of another host: those pages load without the app's headers.
        AppDriver.followLink(topic, topicLink("https://other.example/topic"));
        // page waits for a second TopicWebViewFragment, not the one still recorded in shown.
        WebView foreign = page(TopicWebViewFragment.class);
        assertEquals("https://other.example/topic", shadowOf(foreign).getLastLoadedUrl());
        // A topic page on another host loads without the app's headers.
        assertFalse(sentAppHeaders(foreign));
        // From that page, a coupon link (action=5) and then an info link (action=8) open
        // CouponWebFragment and WebPageFragment, each also without headers.
        AppDriver.followLink(foreign, "pridatia-app://?action=5&id=201&is_favorite=0&favorite=0&url="
                + Uri.encode("https://other.example/coupon"));
        WebView coupon = page(CouponWebFragment.class);
        assertEquals("https://other.example/coupon", shadowOf(coupon).getLastLoadedUrl());
        assertFalse(sentAppHeaders(coupon));
        AppDriver.followLink(coupon, "pridatia-app://?action=8&id=301&url=" + Uri.encode("https://other.example/info"));
        WebView info = page(WebPageFragment.class);
        assertEquals("https://other.example/info", shadowOf(info).getLastLoadedUrl());
        assertFalse(sentAppHeaders(info));
    }

    @Test
    public void menuPageReportsLaterFailuresAndActsOnItsLinksAfterTheFirstPage() throws Exception {
        StandInServer.start();
        StandInServer.setEventTheme(false);
        AppDriver.registerUser();
        app.launch();
        WebView menu = page(WebPageFragment3.class);
        // The first load completes before the failure, so the error counts as a later one.
        AppDriver.finishLoad(menu);

        failLoad(menu);
        notFoundShown();
        // After the report the menu page still acts on its links: the topic link opens a topic
        // page.
        AppDriver.followLink(menu, topicLink(context.getString(R.string.app_url) + "web/03/101"));
        page(TopicWebViewFragment.class);
    }

    @Test
    public void howToUsePageReportsLaterFailuresAndTakesLinksWithoutTheirParameters() throws Exception {
        // No registration here; the first screen waited for is HowToUseFragment.
        app.start();
        WebView howTo = page(HowToUseFragment.class);
        AppDriver.finishLoad(howTo);

        failLoad(howTo);
        notFoundShown();
        // An external link without its url, and an app link without its action, do nothing.
        AppDriver.followLink(howTo, "pridatia-app://?action=18");
        AppDriver.followLink(howTo, "pridatia-app://?id=1");
        // A pause to let any screen change or started activity happen before the checks.
        app.settle(300);
        assertTrue(app.currentScreen() instanceof HowToUseFragment);
        // No started activity shows that action=18 without a url opened nothing outside the app.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
