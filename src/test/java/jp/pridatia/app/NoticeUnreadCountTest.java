/*
 * Uses NoticesJobTest's helpers with its own device name, so this test's read state stays separate
 * from the other test's. The test opens an unread and a read notice and checks the header badge
 * and the unread marks on every tab that lists the notice. It then publishes a new system notice
 * while the system tab is loaded and scrolls that tab to its end. An alert offering to reload must
 * appear.
 */
package jp.pridatia.app;

import static jp.pridatia.app.NoticesJobTest.badge;
import static jp.pridatia.app.NoticesJobTest.back;
import static jp.pridatia.app.NoticesJobTest.openRow;
import static jp.pridatia.app.NoticesJobTest.unreadMark;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.list.NoticeListFragment;
import app.web.WebPageFragment;
import jp.co.kintetsudept.app.kintetsudept.R;
import standin.StandInServer;

/**
 * The notice list's counts: opening an unread notice lowers the unread count by one and clears its
 * mark on every tab that lists it, a read one leaves the count; a notice published while a tab is
 * read is found when that tab (and not another) reaches its end, and the list offers a reload.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeUnreadCountTest {
    private final AppDriver app = new AppDriver();

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void unreadCountAndNewNoticesFollowTheTabs() throws Exception {
        NoticeListFragment notices = NoticesJobTest.openNotices(app, "notices-count-user");
        ViewPager pager = notices.getView().findViewById(R.id.pager);
        // openNotices leaves 21 of the 23 notices unread.
        assertEquals(21, badge(notices));
        pager.setCurrentItem(1);
        // The important tab lists a single notice, 301, and it starts out marked unread.
        assertTrue(app.settleUntil(() -> app.pagerList(1).getAdapter().getItemCount() == 1, 5000));
        assertTrue(unreadMark(app.pagerList(1), 0));  // 301 on the important tab

        openRow(app, 0, 0, WebPageFragment.class);  // 301 on the all tab, unread
        back(app);
        // Opening unread 301 lowers the count from 21 to 20 and clears its mark on both the all
        // tab and the important tab.
        assertEquals(20, badge(app.currentScreen()));
        assertFalse(unreadMark(app.pagerList(0), 0));
        assertFalse(unreadMark(app.pagerList(1), 0));
        // Row 0 of tab 3 is 302, which openNotices had already read, so the count stays at 20.
        openRow(app, 3, 0, WebPageFragment.class);  // 302, read already
        back(app);
        assertEquals(20, badge(app.currentScreen()));

        // a system notice arrives; the system tab's end finds it and offers to show the list anew
        pager.setCurrentItem(3);
        assertTrue(app.settleUntil(() -> app.pagerList(3).getAdapter().getItemCount() == 20, 5000));
        app.settle(1100);
        StandInServer.publishNotice(322, "system", "information", "システム障害のお知らせ");
        // Position 19 is the last of the 20 loaded rows, so scrolling there reaches the tab's end
        // and looks for new notices.
        app.pagerList(3).scrollToPosition(19);
        assertTrue(app.settleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000));
        AlertDialog reload = ShadowAlertDialog.getLatestAlertDialog();
        // android.R.id.message is the framework's message view of an AlertDialog.
        View message = reload.findViewById(android.R.id.message);
        assertTrue(AppDriver.visibleTexts(message).get(0).startsWith("データが更新されました"));
    }
}
