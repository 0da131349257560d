/*
 * Tests the notice list reached from the header bell: its four tabs, paging, rows that open pages,
 * the unread badge and read all. openNotices marks two notices read on the server before launch,
 * then taps the bell and waits for tab 0 to fill. badge reads the bell's number from its digit
 * images. openRow switches tab, clicks a row and returns the URL loaded by the first WebView found
 * in the screen that opens. back returns to the list. The test checks row counts per tab, paging
 * after a failed change check, three rows opening their pages, and read all clearing everything.
 */
package jp.pridatia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.list.NoticeListFragment;
import app.list.TopicsFragment;
import app.web.CouponWebFragment;
import app.web.TopicWebViewFragment;
import app.web.WebPageFragment;
import jp.co.kintetsudept.app.kintetsudept.R;
import standin.StandInServer;

/**
 * J9: header bell → NoticeListFragment: the four tabs (API-27), paging, rows opening the info page,
 * a coupon and a topic, the unread count on the header badge, read all (API-28).
 */
@RunWith(RobolectricTestRunner.class)
public class NoticesJobTest {
    /**
     * The same device name registers the user and makes the final API-04 call, so that call reads
     * this test's user.
     */
    static final String DEVICE = "notices-user";
    private final AppDriver app = new AppDriver();

    @After
    public void stop() {
        app.stop();
    }

    /**
     * A registered user who has read the system notice 302 and the topic notice 101 (21 of the 23
     * notices unread), the app started and the header bell tapped.
     */
    static NoticeListFragment openNotices(AppDriver app, String device) throws Exception {
        StandInServer.start();
        StandInServer.setEventTheme(false);
        AppDriver.registeredUser(device, "{\"favorite_store_ids\":[1]}");
        // Reading 302 and 101 before launch leaves 21 of the 23 notices unread, the badge value
        // the tests start from.
        AppDriver.callServer(device, "api/29/302", null);
        AppDriver.callServer(device, "api/29/101", null);
        app.launch();
        assertTrue(app.settleUntil(() -> app.currentScreen() instanceof TopicsFragment, 15000));
        // The header's reload_button is the bell that opens the notice list.
        app.currentScreen().getView().findViewById(R.id.reload_button).performClick();
        assertTrue(app.settleUntil(() -> app.currentScreen() instanceof NoticeListFragment
                && app.pagerList(0).getAdapter().getItemCount() > 0, 10000));
        return (NoticeListFragment) app.currentScreen();
    }

    /** The number on the screen's header bell, 0 when the badge is hidden. */
    static int badge(Fragment screen) {
        View header = screen.getView().findViewById(R.id.header);
        // When invisivleBase is not visible, no badge is shown and the count is 0.
        if (header.findViewById(R.id.invisivleBase).getVisibility() != View.VISIBLE) return 0;
        View tens = header.findViewById(R.id.num_10);
        // The ones digit is the resource id of num_1's background minus
        // header_bell_g_circle_num_0, which relies on the digit drawables having consecutive ids.
        int ones = shadowOf(header.findViewById(R.id.num_1).getBackground()).getCreatedFromResId() - R.drawable.header_bell_g_circle_num_0;
        // The tens image is hidden for counts below 10; for 21, tens reads 2 and ones reads 1,
        // giving 10 * 2 + 1.
        return tens.getVisibility() != View.VISIBLE ? ones
                : 10 * (shadowOf(tens.getBackground()).getCreatedFromResId() - R.drawable.header_bell_g_circle_num_0) + ones;
    }

    static boolean unreadMark(RecyclerView list, int position) {
        // Returns true when the row's isRead view is visible; the row must be laid out, because
        // findViewHolderForAdapterPosition returns null for rows that are not.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.isRead).getVisibility() == View.VISIBLE;
    }

    /** Taps a row of a tab and returns the address the opened screen's page was loaded from. */
    static String openRow(AppDriver app, int tab, int position, Class<?> screen) {
        ViewPager pager = app.currentScreen().getView().findViewById(R.id.pager);
        pager.setCurrentItem(tab);
        // The short settle lets the pager show the chosen tab and lay out its rows before one is
        // clicked.
        app.settle(300);
        app.pagerList(tab).findViewHolderForAdapterPosition(position).itemView.performClick();
        assertTrue(app.settleUntil(() -> screen.isInstance(app.currentScreen()), 5000));
        return shadowOf(webView(app.currentScreen().getView())).getLastLoadedUrl();
    }

    static WebView webView(View view) {
        if (view instanceof WebView) return (WebView) view;
        // Searches depth-first through children in order and returns the first WebView found; a
        // view that is not a ViewGroup skips the loop and gives null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    static void back(AppDriver app) {
        app.controller.get().onBackPressed();
        assertTrue(app.settleUntil(() -> app.currentScreen() instanceof NoticeListFragment, 5000));
    }

    @Test
    public void tabsPagingRowsAndReadAll() throws Exception {
        NoticeListFragment notices = openNotices(app, DEVICE);
        ViewPager pager = notices.getView().findViewById(R.id.pager);
        assertEquals(21, badge(notices));
        // Expected rows per tab: the all tab's first page of 20 out of 23, then 1, then 2, then 20
        // on the system tab.
        int[] rows = {20, 1, 2, 20};
        for (int tab = 0; tab < 4; tab++) {
            pager.setCurrentItem(tab);
            int n = rows[tab];
            RecyclerView list = app.pagerList(tab);
            // n is copied into a local because tab changes inside the loop, and the lambda can
            // only capture effectively final values.
            assertTrue(app.settleUntil(() -> list.getAdapter().getItemCount() == n, 5000));
        }
        assertFalse(unreadMark(app.pagerList(3), 0));  // 302, read
        assertTrue(unreadMark(app.pagerList(3), 1));

        // paging: the all tab's second page comes when its end is reached, again after a failed
        // check for changes (API-34)
        pager.setCurrentItem(0);
        // The next API-34 reply fails with status 500, so reaching the end the first time must
        // load nothing and the count stays at 20.
        StandInServer.failNext("API-34", 500, "error");
        app.pagerList(0).scrollToPosition(19);
        app.settle(1000);
        assertEquals(20, app.pagerList(0).getAdapter().getItemCount());
        // Scrolling back to the top and down again reaches the end a second time, which now loads
        // the remaining 3 rows for a total of 23.
        app.pagerList(0).scrollToPosition(0);
        app.settle(300);
        app.pagerList(0).scrollToPosition(19);
        assertTrue(app.settleUntil(() -> app.pagerList(0).getAdapter().getItemCount() == 23, 5000));

        // an information, a coupon and a topic open their pages
        assertTrue(openRow(app, 1, 0, WebPageFragment.class).endsWith("/web/09/301"));
        back(app);
        assertTrue(openRow(app, 2, 0, CouponWebFragment.class).endsWith("/web/08/202/0"));
        back(app);
        assertTrue(openRow(app, 2, 1, TopicWebViewFragment.class).endsWith("/web/03/101"));
        back(app);
        // 21 - 2 = 19: of the three notices opened, 301 and 202 were unread, while 101 had already
        // been read before launch.
        assertEquals(19, badge(app.currentScreen()));

        app.currentScreen().getView().findViewById(R.id.read_all).performClick();
        assertTrue(app.settleUntil(() -> badge(app.currentScreen()) == 0, 5000));
        for (int tab = 0; tab < 4; tab++) {
            pager.setCurrentItem(tab);
            // Each tab is scrolled to the top so that row 0 is laid out before unreadMark looks it
            // up.
            app.pagerList(tab).scrollToPosition(0);
            app.settle(200);
            assertFalse(unreadMark(app.pagerList(tab), 0));
        }
        // The server must agree with the app: after read all, API-04 reports new_count 0 for this
        // device.
        assertEquals(0, new JSONObject(AppDriver.callServer(DEVICE, "api/04", "{}")).getInt("new_count"));
    }
}
