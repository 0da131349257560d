/*
 * Runs the web pages' app-scheme actions through the real screens. A user is registered, the app
 * launched, and each step follows a pridatia-app link with AppDriver.followLink and waits for the
 * next screen with shows. sentHeaders compares the WebView's last load with the app URL and with
 * headers derived from preferences and UserSession. failLoad replays an offline main-frame error
 * through the page's WebViewClient, and notFound answers the 404 dialog that follows. menuItem and
 * tapRow reach menu entries by clicks and touch events, so the app's own listeners run.
 */
package jp.pridatia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import app.dialog.PointGetAnimationDialog;
import app.list.MenuFragment;
import app.list.TopicsFragment;
import app.managers.UserSession;
import app.web.WebMenuFragment2;
import app.web.WebPageFragment3;

import java.util.Map;

import jp.co.kintetsudept.app.kintetsudept.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/** J14: the web pages' headers, their app-scheme actions and their not-found and offline handling. */
@RunWith(RobolectricTestRunner.class)
public class WebActionsJobTest {
    private final AppDriver app = new AppDriver();
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void stop() {
        app.stop();
    }

    private WebView page() {
        // Looks up the current screen's content_web every time, so it only works once the screen
        // is shown.
        return app.currentScreen().getView().findViewById(R.id.content_web);
    }

    private void shows(Class<?> screen) {
        // The class's simple name is the failure message, so a timeout names the screen that never
        // appeared.
        assertTrue(screen.getSimpleName(), app.settleUntil(() -> screen.isInstance(app.currentScreen()), 15000));
        app.settle(300);
    }

    /** The not-found dialog is showing; its button is pressed. */
    private void notFound(int button) {
        assertTrue(app.settleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 2000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message must be the 404 text even when the cause was a lost network.
        assertEquals(context.getString(R.string.err_code_404), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        // reset clears the latest dialog, so a later check for a dialog does not find this one
        // again.
        ShadowAlertDialog.reset();
        app.settle(200);
    }

    /** The page was asked for with the app's headers: device id and the auth key. */
    private void sentHeaders(String url) {
        // The loaded URL must be the app_url string plus the path, for example "web/14" appended
        // to it.
        assertEquals(context.getString(R.string.app_url) + url, shadowOf(page()).getLastLoadedUrl());
        Map<String, String> headers = shadowOf(page()).getLastAdditionalHttpHeaders();
        // The device id header must equal the PREF_UUID kept in the app's preferences.
        assertEquals(context.getSharedPreferences("PridatiaPreference", 0).getString("PREF_UUID", ""),
                headers.get("X-Pridatia-DeviceId"));
        // The bearer is UserSession's hashed key. For Cookie, only its presence is checked, not
        // its value.
        assertEquals("Bearer " + UserSession.getInstance().getHashedKey(), headers.get("Authorization"));
        assertTrue(headers.containsKey("Cookie"));
    }

    /** The host's part: the page's main frame cannot be loaded (no network). */
    private void failLoad() {
        String url = shadowOf(page()).getLastLoadedUrl();
        // isForMainFrame returning true marks the page itself as failing, not one of its
        // resources.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
        // The calls follow a WebView's order: started, then the error, then finished.
        shadowOf(page()).getWebViewClient().onPageStarted(page(), url, null);
        shadowOf(page()).getWebViewClient().onReceivedError(page(), request, new WebResourceError() {
            // ERROR_HOST_LOOKUP with a disconnected description models a device with no network.
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_INTERNET_DISCONNECTED"; }
        });
        shadowOf(page()).getWebViewClient().onPageFinished(page(), url);
    }

    private void tapRow(RecyclerView list, int position) {
        View row = list.getChildAt(position);
        long now = SystemClock.uptimeMillis();
        // The row's centre is computed in list coordinates, since getX and getY are relative to
        // the list.
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        // A down and an up 50 ms later at the same point make one tap that the list's touch
        // handling receives.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private void menuItem(int item) {
        app.currentScreen().getView().findViewById(R.id.menu_button).performClick();
        app.settle(400);
        // performItemClick on the activity's menu_list runs its item-click listener for that
        // position.
        shadowOf((ListView) app.controller.get().findViewById(R.id.menu_list)).performItemClick(item);
    }

    private void openMenuPage() {
        menuItem(9);
        shows(WebMenuFragment2.class);
        // The page's load is completed before any link is followed on it.
        AppDriver.finishLoad(page());
    }

    @Test
    public void menuPagesSendHeadersActOnAppLinksAndReportMissingPages() throws Exception {
        StandInServer.start();
        StandInServer.setEventTheme(false);
        AppDriver.registerUser();
        MainActivity activity = app.launch();

        // The main web menu: offline first, then the page and its favourite stores form.
        shows(WebPageFragment3.class);
        // Right after launch the main web page is web/14, requested with the app's headers.
        sentHeaders("web/14");
        failLoad();
        // The negative button answers the offline report; the page is then allowed to finish
        // loading.
        notFound(DialogInterface.BUTTON_NEGATIVE);
        AppDriver.finishLoad(page());
        // action=12 carries favourite stores, birth year and month, and gender; once submitted,
        // the topics screen follows.
        AppDriver.followLink(page(), "pridatia-app://?action=12&favorite_store_ids=1&favorite_store_ids=2"
                + "&birth_year=1985&birth_month=12&gender=male");
        shows(TopicsFragment.class);

        // Settings row 0 opens the same form in a menu page: saving it earns the favourite-store points.
        menuItem(10);
        shows(MenuFragment.class);
        // Row 0 of the settings grid is tapped through touch events rather than performClick.
        tapRow(app.currentScreen().getView().findViewById(R.id.GridView), 0);
        shows(WebMenuFragment2.class);
        sentHeaders("web/14");
        AppDriver.finishLoad(page());
        AppDriver.followLink(page(), "pridatia-app://?action=12&favorite_store_ids=2&favorite_store_ids=3"
                + "&birth_year=1985&birth_month=12&gender=male");
        // Stores 2 and 3 replace the earlier 1 and 2; this save shows PointGetAnimationDialog
        // under the tag ANIME.
        assertTrue(app.settleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("ANIME")
                instanceof PointGetAnimationDialog, 5000));
        // Two seconds later the animation closes and the menu page gives way to the settings.
        shows(MenuFragment.class);
        // By the time the settings show, the animation fragment has been removed.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("ANIME") == null);

        // A menu page's links: the official site opens outside, "top" returns to the topics, a
        // missing page's link reports it and closes the menu page.
        openMenuPage();
        AppDriver.followLink(page(), "pridatia-app://?action=18&url=https%3A%2F%2Fstore.example%2Fmain");
        // action=18 opens its decoded url outside the app, so the intent is read from the
        // application's started activities.
        assertEquals("https://store.example/main", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        AppDriver.followLink(page(), "pridatia-app://?action=20");
        shows(TopicsFragment.class);
        openMenuPage();
        // action=19 reports a missing page; the positive button closes the menu page and the
        // topics show again.
        AppDriver.followLink(page(), "pridatia-app://?action=19");
        notFound(DialogInterface.BUTTON_POSITIVE);
        shows(TopicsFragment.class);
    }
}
