/*
 * Opens the coupons screen and works on page 2's RecyclerView. Loads are driven by scrolling, and
 * the adapter's item count is read after each one. StandInServer forces one API-34 failure. Then
 * reloadFromStart is called and the activity is recreated before its reply has settled.
 */
package app.list;

import static app.list.CouponsJobTest.openCoupons;
import static app.list.CouponsJobTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import jp.co.kintetsudept.app.kintetsudept.R;
import jp.pridatia.app.AppDriver;
import standin.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A coupon page's own loads (J5): the overall tab's list (20 of its 23 coupons first) loads its next
 * page when scrolled to the end again after a failed check for changes (API-34); a refresh whose
 * reply comes after the screen was turned (its views made again) ends its progress, and the turned
 * screen loads.
 */
@RunWith(RobolectricTestRunner.class)
public class CouponListLoadsTest {
    private final AppDriver app = new AppDriver();

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void couponListLoadsAfterAFailedCheckAndAfterTurning() throws Exception {
        CouponsFragment coupons = openCoupons(app);
        coupons.viewPager.setCurrentItem(2);
        app.settle(500);
        RecyclerView all = page(coupons, 2).recyclerView;
        // The first load gives 20 items.
        assertEquals(20, all.getAdapter().getItemCount());

        // Only the next API-34 request answers 500.
        StandInServer.failNext("API-34", 500, "error");
        all.scrollToPosition(19);
        app.settle(1000);
        // The failed check leaves the list at 20.
        assertEquals(20, all.getAdapter().getItemCount());
        // Scrolling to the top and back to the end reaches the end of the list again; this time
        // the next page loads, giving 23.
        all.scrollToPosition(0);
        app.settle(300);
        all.scrollToPosition(19);
        assertTrue(app.settleUntil(() -> all.getAdapter().getItemCount() == 23, 5000));

        // Pulled to refresh (what the page's refresh listener calls), then turned before the reply.
        page(coupons, 2).reloadFromStart();
        // Recreated right after the refresh call, so its reply arrives after the old views are
        // gone.
        app.controller.recreate();
        // Waits up to 10000 for the new CouponsFragment with its pager ready.
        assertTrue(app.settleUntil(() -> app.currentScreen() instanceof CouponsFragment
                && ((CouponsFragment) app.currentScreen()).pagerReady, 10000));
        app.settle(1000);
        // The recreated screen's all page has loaded its first 20.
        assertEquals(20, page((CouponsFragment) app.currentScreen(), 2).recyclerView.getAdapter().getItemCount());
    }
}
