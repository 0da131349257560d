/*
 * Launches the app four times, each time with more known about the user, and checks which screen
 * start-up ends on and what it stores. startUntil() destroys the previous activity, launches again
 * and returns the URL the first screen's web view loaded. The preferences and UserSession persist
 * between launches, so each step builds on the one before.
 */
package jp.pridatia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import app.list.TopicsFragment;
import app.managers.UserSession;
import app.web.HowToUseFragment;
import app.web.WebPageFragment3;

import jp.co.kintetsudept.app.kintetsudept.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** J1: the start-up from the launcher activity routes by what the server knows of the user. */
@RunWith(RobolectricTestRunner.class)
public class StartUpJobTest {
    private final AppDriver app = new AppDriver();

    @After
    public void stop() {
        app.stop();
    }

    /** Starts the app again (the last run left) and returns the page its first screen loads, if any. */
    private String startUntil(Class<?> screen) {
        // Pauses, stops and destroys the previous run first, so every launch is a fresh start-up.
        if (app.controller != null) app.controller.pause().stop().destroy();
        app.launch();
        assertTrue(app.settleUntil(() -> screen.isInstance(app.currentScreen()), 15000));
        WebView page = app.currentScreen().getView().findViewById(R.id.content_web);
        // Returns null when the screen has no content_web view.
        return page == null ? null : shadowOf(page).getLastLoadedUrl();
    }

    @Test
    public void startUpRoutesNewRegisteredAndFavouriteStoreUsers() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // PridatiaPreference holds the server time and the push token checked below.
        SharedPreferences prefs = context.getSharedPreferences("PridatiaPreference", 0);
        StandInServer.start();
        StandInServer.setEventTheme(false);

        // A new install: URL table, server time, a push token that fails offline, then the how-to page.
        String site = context.getString(R.string.app_url);
        assertEquals(site + "web/01", startUntil(HowToUseFragment.class));
        assertFalse(prefs.getString("PREF_SERVER_TIME", "").isEmpty());
        assertEquals("", prefs.getString("PREF_PUSH_ID", ""));
        // No auth key is kept for a new install; registration is what makes it non-empty below.
        assertEquals("", UserSession.getInstance().getHashedKey());

        // A registered user without a favourite store: the auth key, then the main web menu.
        AppDriver.registerUser();
        assertEquals(site + "web/14", startUntil(WebPageFragment3.class));
        assertFalse(UserSession.getInstance().getHashedKey().isEmpty());

        // Once two favourite stores are saved (API-05 counts them): the topics.
        AppDriver.registerUser(1, 2);
        startUntil(TopicsFragment.class);

        // A push token from the phone that the server has not had yet is sent (API-06) and kept.
        AppDriver.grantPushToken("push-token-2");
        startUntil(TopicsFragment.class);
        // The new token replaces the empty value left by the first launch.
        assertEquals("push-token-2", prefs.getString("PREF_PUSH_ID", ""));
    }
}
