/*
 * Drives start-up through three error paths in one run: an update-required reply, a series of
 * failing replies for the start-up requests, and no network. Each path launches a fresh activity.
 * shows() waits for the next alert and checks its title, message and button, and press() taps that
 * button and settles. The failures queued with failNext are met in order, one per matching
 * request, so each reload meets the next one.
 */
package jp.pridatia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import app.web.SubWebViewFragment;
import app.web.WebPageFragment3;

import jp.co.kintetsudept.app.kintetsudept.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/** J18: API error replies shown by code, the update-required reply leading to WEB-19, and offline. */
@RunWith(RobolectricTestRunner.class)
public class ErrorDialogsJobTest {
    private final AppDriver app = new AppDriver();
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void stop() {
        app.stop();
    }

    /** Waits for a new error dialog, checks its texts and returns its button. */
    private AlertDialog shows(String title, int message, int button) {
        // Waits up to 15 s. reset() clears the latest dialog, so the next call waits for a new
        // dialog instead of matching this one again. The title is compared as a literal; the
        // message and button are compared through string resources.
        assertTrue(app.settleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 15000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(context.getString(message), shadowOf(dialog).getMessage().toString());
        assertEquals(context.getString(button), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        ShadowAlertDialog.reset();
        return dialog;
    }

    private void press(AlertDialog dialog) {
        // The 200 ms settle lets the button's handler run, such as a reload or a change of screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle(200);
    }

    @Test
    public void errorCodesUpdateAndOfflineGetTheirDialogs() throws Exception {
        StandInServer.start();
        StandInServer.setEventTheme(false);
        // A first install older than the server's minimum: the update dialog opens WEB-19 (from the
        // URL table of the update reply), whose link opens the store.
        StandInServer.setMinimumVersion("9.0");
        // This first launch runs with no registered user.
        app.launch();
        press(shows(context.getString(R.string.error_has_update), R.string.err_code_xxx, R.string.go_store));
        assertTrue(app.settleUntil(() -> app.currentScreen() instanceof SubWebViewFragment, 5000));
        WebView page = app.currentScreen().getView().findViewById(R.id.content_web);
        assertEquals(context.getString(R.string.app_url) + "web/19", shadowOf(page).getLastLoadedUrl());
        AppDriver.finishLoad(page);
        // The link's url parameter is percent-encoded, and the started activity's data is that URL
        // decoded, which shows the client turned the link into an intent.
        AppDriver.followLink(page, "pridatia-app://?action=18&url=https%3A%2F%2Fstore.example%2Fapp");
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://store.example/app", store.getDataString());

        StandInServer.setMinimumVersion("");
        AppDriver.registerUser();
        // Two failures are queued, one per request named. The launch meets the 590, and the reload
        // after it meets the 403.
        StandInServer.failNext("API-01", 590, "maintenance");
        StandInServer.failNext("API-05", 403, "forbidden");
        MainActivity activity = app.launch();

        // Each reload replays the start-up: its first step (API-01), then its last (API-05), fail with the next code.
        AlertDialog dialog = shows(context.getString(R.string.error_code_590_title), R.string.err_code_590, R.string.re_load);
        press(dialog);
        dialog = shows("", R.string.err_code_403, R.string.re_load);
        // Queued before pressing reload, so the reload meets it. The extra argument is a user id,
        // and the prefs check below shows that the app saves it as its own user id.
        StandInServer.failNext("API-05", 205, "migrated", "20000001");
        press(dialog);
        dialog = shows("", R.string.err_code_205, R.string.re_load);
        assertEquals("20000001", context.getSharedPreferences("PridatiaPreference", 0).getString("PREF_USER_ID", ""));
        StandInServer.failNext("API-05", 410, "closed");
        press(dialog);
        // The 410 reply gets the close-app button, and pressing it finishes the activity.
        press(shows("", R.string.err_code_410, R.string.go_close_app));
        assertTrue(activity.isFinishing());

        // Offline: no network and no server.
        StandInServer.stop();
        // With the server stopped and the connectivity service reporting no active network, the
        // launch shows the no-connection dialog, and after closing it the splash screen is still
        // current.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.launch();
        press(shows("", R.string.err_code_ngconext, R.string.go_close));
        assertTrue(app.currentScreen() instanceof app.web.SplashFragment);
    }
}
