/*
 * Walks the rows of the settings screen reached from side-menu item 10 and checks where each row
 * leads. row() reopens the settings from the side menu whenever another screen is showing, taps a
 * row and waits for the expected screen, so calls can follow one another in any order. page()
 * reads the URL last loaded by the current screen's web view.
 */
package jp.pridatia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.list.CardsDeleteFragment;
import app.list.MenuFragment;
import app.list.PasscodeSetFragment;
import app.list.TopicsFragment;
import app.list.VersionFragment;
import app.web.HowToUseFragment;
import app.web.WebMenuFragment2;
import jp.co.kintetsudept.app.kintetsudept.R;
import standin.StandInServer;

/**
 * J12: side menu 10 → MenuFragment: its rows open the web pages (WEB-14/16/17), the passcode and
 * card-deletion screens, the OS app settings, the how-to page and the version screen (row 9),
 * whose Cancel returns to the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {
    private final AppDriver app = new AppDriver();

    @After
    public void stop() {
        app.stop();
    }

    /** Taps the settings row and waits for the screen it opens. */
    private void row(int position, Class<?> screen) {
        // After a row has opened another screen, the settings screen is first reached again
        // through side-menu item 10.
        if (!(app.currentScreen() instanceof MenuFragment)) {
            app.pickMenuItem(10);
            assertTrue(app.settleUntil(() -> app.currentScreen() instanceof MenuFragment, 5000));
        }
        app.tapRow(app.currentScreen().getView().findViewById(R.id.GridView), position);
        assertTrue("row " + position, app.settleUntil(() -> screen.isInstance(app.currentScreen()), 5000));
    }

    private String page() {
        return shadowOf(NoticesJobTest.webView(app.currentScreen().getView())).getLastLoadedUrl();
    }

    @Test
    public void rowsOpenTheirScreensAndVersion() throws Exception {
        StandInServer.start();
        StandInServer.setEventTheme(false);
        // A registered device with favourite store 1, so start-up ends on the topics screen.
        AppDriver.registeredUser("settings-user", "{\"favorite_store_ids\":[1]}");
        app.launch();
        assertTrue(app.settleUntil(() -> app.currentScreen() instanceof TopicsFragment, 15000));
        app.pickMenuItem(10);
        assertTrue(app.settleUntil(() -> app.currentScreen() instanceof MenuFragment, 5000));
        RecyclerView rows = app.currentScreen().getView().findViewById(R.id.GridView);
        assertEquals(10, rows.getAdapter().getItemCount());
        assertEquals("お気に入り店舗の設定", AppDriver.visibleTexts(rows).get(0));

        // Row 9 opens the version screen, whose visible texts must include 1.0.25.
        row(9, VersionFragment.class);
        assertTrue(AppDriver.visibleTexts(app.currentScreen().getView()).contains("1.0.25"));
        app.currentScreen().getView().findViewById(R.id.Cancelbutton).performClick();
        assertTrue(app.settleUntil(() -> app.currentScreen() instanceof MenuFragment, 5000));

        // Row 7 keeps the settings screen showing and starts the system app-details screen for
        // this package instead, with data "package:" plus the package name.
        row(7, MenuFragment.class);
        Intent settings = shadowOf(app.controller.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.controller.get().getPackageName(), settings.getDataString());

        // Parallel arrays: rows 0, 5 and 6 must load pages ending in /web/14, /web/16 and /web/17
        // in a WebMenuFragment2.
        String[] pages = {"/web/14", "/web/16", "/web/17"};
        int[] pageRows = {0, 5, 6};
        for (int i = 0; i < 3; i++) {
            row(pageRows[i], WebMenuFragment2.class);
            assertTrue(page(), page().endsWith(pages[i]));
        }
        row(1, PasscodeSetFragment.class);
        row(4, CardsDeleteFragment.class);  // no card registered: the passcode gate lets it through
        // Row 8 opens the how-to screen, which loads /web/01.
        row(8, HowToUseFragment.class);
        assertTrue(page().endsWith("/web/01"));
    }
}
