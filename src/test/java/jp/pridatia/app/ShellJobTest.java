/*
 * Drives the main activity's navigation across two launches: every side-menu item from 1 to 10,
 * the header's notice badge and buttons, the footer tabs, back on the first screen, and the exit
 * item on the second launch. tap() and menuItem() press controls on the current screen and let the
 * app settle, shows() waits for a screen type, and opened() takes the next activity started
 * outside the app. The activity field is replaced on the second launch, so back() and menuItem()
 * always act on the live activity.
 */
package jp.pridatia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import app.list.CardsFragment;
import app.list.CouponsFragment;
import app.list.LinksFragment;
import app.list.MenuFragment;
import app.list.MileFragment;
import app.list.NoticeListFragment;
import app.list.QrScanFragment;
import app.list.StoresFragment;
import app.list.TopicsFragment;
import app.web.WebMenuFragment2;

import jp.co.kintetsudept.app.kintetsudept.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/** J13: the side menu's items, the header's buttons and badge, the footer's tabs, back and exit. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobTest {
    private final AppDriver app = new AppDriver();
    private MainActivity activity;

    @After
    public void stop() {
        app.stop();
    }

    private void tap(int id) {
        app.currentScreen().getView().findViewById(id).performClick();
        // Lets the app run for 400 ms after the click, so callers need no settle of their own.
        app.settle(400);
    }

    private void menuItem(int item) {
        tap(R.id.menu_button);
        // Opens the side menu first, then clicks the list row at position item.
        shadowOf((ListView) activity.findViewById(R.id.menu_list)).performItemClick(item);
    }

    private void shows(Class<?> screen) {
        // Waits up to 15 s, using the screen's simple name as the failure message, then settles
        // 300 ms more.
        assertTrue(screen.getSimpleName(), app.settleUntil(() -> screen.isInstance(app.currentScreen()), 15000));
        app.settle(300);
    }

    private void back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private String opened() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Returns null when no activity was started; otherwise returns the intent's data URI.
        return intent == null ? null : intent.getDataString();
    }

    @Test
    public void menuHeaderFooterBackAndExitReachTheirScreens() throws Exception {
        StandInServer.start();
        StandInServer.setEventTheme(false);
        AppDriver.registerUser(1, 2);
        activity = app.launch();
        shows(TopicsFragment.class);

        // Indexed by menu item. Entry 4 is null because that item opens an outside page, and entry
        // 0 is never used by the loop, which starts at 1.
        Class<?>[] screens = {TopicsFragment.class, CouponsFragment.class, CardsFragment.class, StoresFragment.class,
                null, MileFragment.class, TopicsFragment.class, LinksFragment.class, QrScanFragment.class,
                WebMenuFragment2.class, MenuFragment.class};
        for (int item = 1; item < screens.length; item++) {
            menuItem(item);
            if (screens[item] == null) {
                app.settle(300);
                // Item 4 starts an outside viewer for a shop.example URL instead of showing a
                // screen.
                assertTrue(opened().startsWith("https://shop.example/"));
                continue;
            }
            shows(screens[item]);
            // Item 9 must load app_url followed by web/16 in its web view.
            if (item == 9) {
                WebView page = app.currentScreen().getView().findViewById(R.id.content_web);
                assertEquals(activity.getString(R.string.app_url) + "web/16", shadowOf(page).getLastLoadedUrl());
            }
            // Screens that have a menu button return through item 0; the others return with back.
            if (app.currentScreen().getView().findViewById(R.id.menu_button) != null) menuItem(0);
            else back();
            shows(TopicsFragment.class);
            // After each visit, returning to the topics screen leaves exactly one back-stack
            // entry.
            assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        }

        // Header: the bell's badge counts the unread notices (API-04), the bell and QR buttons open their screens.
        tap(R.id.coupons);
        shows(CouponsFragment.class);
        View badge = app.currentScreen().getView().findViewById(R.id.invisivleBase);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // 23 unread notices in the stand-in's data: tens digit 2, ones digit 3.
        assertEquals(R.drawable.header_bell_g_circle_num_0 + 2,
                shadowOf(badge.findViewById(R.id.num_10).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.header_bell_g_circle_num_0 + 3,
                shadowOf(badge.findViewById(R.id.num_1).getBackground()).getCreatedFromResId());
        // The reload button opens the notice list, the QR button opens the scanner, and back
        // returns to the list.
        tap(R.id.reload_button);
        shows(NoticeListFragment.class);
        tap(R.id.qr_button);
        shows(QrScanFragment.class);
        back();
        shows(NoticeListFragment.class);

        // Footer tabs, then back to the first screen, where back leaves the app.
        tap(R.id.store);
        shows(StoresFragment.class);
        tap(R.id.netShop);
        // The net-shop tab starts an outside viewer instead of changing screen.
        assertTrue(opened().startsWith("https://shop.example/"));
        tap(R.id.cards);
        shows(CardsFragment.class);
        tap(R.id.home);
        shows(TopicsFragment.class);
        // With the side menu opened, the first back does not finish the activity; the second one
        // does.
        tap(R.id.menu_button);
        back();
        app.settle(500);
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());

        // Item 14 asks before closing the app.
        activity = app.launch();
        shows(TopicsFragment.class);
        menuItem(14);
        app.settle(300);
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("アプリを終了しますか？", shadowOf(exit).getMessage().toString());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle(200);
        assertTrue(activity.isFinishing());
    }
}
