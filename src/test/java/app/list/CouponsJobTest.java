/*
 * Drives the coupon journey end to end through AppDriver: it opens the coupons screen, checks how
 * the first tab's cells look, picks a category filter, likes a coupon, opens its detail page,
 * unlikes it there and follows the use flow back to the list. The static helpers read only the
 * views each tab's RecyclerView has laid out at that moment. Because the screens update
 * asynchronously, every step first waits with settleUntil or settle before it reads. openCoupons
 * and the helpers are package-visible statics, so other tests in this package can open the screen
 * and read cells the same way.
 */
package app.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import app.card.PrefsHelper;
import app.web.CouponWebFragment;
import jp.co.kintetsudept.app.kintetsudept.R;
import jp.pridatia.app.AppDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * J5 through the app against the stand-in server: the data file's registered user opens the coupons
 * from the footer, filters them by a category, likes one in the list, opens it, unlikes it there and
 * uses it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CouponsJobTest {
    private final AppDriver app = new AppDriver();

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void couponsFilteredLikedOpenedAndUsed() throws Exception {
        CouponsFragment coupons = openCoupons(app);
        // A short settle gives the first tab's cells time to bind before their titles and icons
        // are read.
        app.settle(500);

        // Favourite stores 1 and 2: the untitled coupon 224 is dropped, 203 ends today, 205 is used.
        assertEquals(List.of("婦人服10%オフ", "物産展500円引き", "カフェドリンク1杯無料", "靴売場1,000円引き"), titles(page(coupons, 0)));
        assertEquals("ご利用期限　本日まで", text(cell(page(coupons, 0), "カフェドリンク1杯無料"), R.id.coupon_expiration));
        assertEquals(View.VISIBLE, cell(page(coupons, 0), "靴売場1,000円引き").findViewById(R.id.flUsedLayer).getVisibility());
        assertTrue(liked(cell(page(coupons, 0), "婦人服10%オフ")));
        assertEquals(View.VISIBLE, cell(page(coupons, 0), "物産展500円引き").findViewById(R.id.mile_icon).getVisibility());

        // Each spinner entry is matched by its label rather than by a fixed index, so the test
        // does not depend on where the category sits in the list; the wait below expects two cells
        // to be left.
        for (int i = 0; i < coupons.filterSpinner.getCount(); i++) {
            if ("グルメ".equals(((CouponsFragment.FilterItem) coupons.filterSpinner.getItemAtPosition(i)).label)) {
                coupons.filterSpinner.setSelection(i);
            }
        }
        assertTrue(app.settleUntil(() -> titles(page(coupons, 0)).size() == 2, 10000));
        assertEquals("グルメ", coupons.filterLabel.getText().toString());
        // The chosen filter is also persisted in the app's preferences under COUPON_FILTER_ID, and
        // that stored id is checked here.
        assertEquals("12", PrefsHelper.getPrefString(app.controller.get(), "COUPON_FILTER_ID"));
        assertEquals(List.of("物産展500円引き", "カフェドリンク1杯無料"), titles(page(coupons, 0)));

        // Liking from the list cell's footer turns its icon on and raises its count to 6; the
        // second tab then lists exactly this coupon.
        cell(page(coupons, 0), "物産展500円引き").findViewById(R.id.iine_footer).performClick();
        assertTrue(app.settleUntil(() -> liked(cell(page(coupons, 0), "物産展500円引き")), 10000));
        assertEquals("6", text(cell(page(coupons, 0), "物産展500円引き"), R.id.favorite_count_text));
        coupons.viewPager.setCurrentItem(1);
        assertTrue(app.settleUntil(() -> titles(page(coupons, 1)).equals(List.of("物産展500円引き")), 10000));
        // The test returns to tab 0 because the next steps look the cell up there.
        coupons.viewPager.setCurrentItem(0);
        app.settle(500);

        cell(page(coupons, 0), "物産展500円引き").performClick();
        assertTrue(app.settleUntil(() -> app.currentScreen() instanceof CouponWebFragment, 5000));
        CouponWebFragment detail = (CouponWebFragment) app.currentScreen();
        WebView web = detail.getView().findViewById(R.id.content_web);
        // Robolectric's shadow records the last URL the WebView was asked to load; the path
        // checked here is also the base of the use request below.
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(page, page.endsWith("/web/08/202/2002"));
        assertEquals("6", text(detail.getView(), R.id.iinenum));
        assertEquals(R.drawable.header_iine_01, resId(detail.getView().findViewById(R.id.iine)));
        // Robolectric's WebView does not really load pages, so the page-finished callback is fired
        // by hand before the header is used.
        shadowOf(web).getWebViewClient().onPageFinished(web, page);
        app.settle(1000);

        // Unliking in the detail header lowers the count to 5 and switches the icon back to
        // header_iine_00.
        detail.getView().findViewById(R.id.iine).performClick();
        assertTrue(app.settleUntil(() -> "5".equals(text(detail.getView(), R.id.iinenum)), 5000));
        assertEquals(R.drawable.header_iine_00, resId(detail.getView().findViewById(R.id.iine)));

        // The page's "use" link is loaded by the WebView; the used page sends the app link back.
        HttpURLConnection use = (HttpURLConnection) new URL(page + "/use").openConnection();
        // The device id sent here is the same one openCoupons registers with.
        use.setRequestProperty("X-Pridatia-DeviceId", "coupon-demo-device");
        assertTrue(new String(use.getInputStream().readAllBytes(), "UTF-8").contains("action=17"));
        // Returning true means the app handles this link itself instead of the WebView; the app
        // then opens another detail screen.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "pridatia-app://?action=17"));
        // The wait checks for a different instance, because the old detail screen is also a
        // CouponWebFragment.
        assertTrue(app.settleUntil(() -> app.currentScreen() != detail && app.currentScreen() instanceof CouponWebFragment, 5000));
        // The new screen's arguments carry the same page id and the like count already lowered to
        // 5.
        assertEquals("202", app.currentScreen().getArguments().getString("PAGE_ID"));
        assertEquals(5, app.currentScreen().getArguments().getInt("WEB_PAGE_IINE_COUNT"));

        app.currentScreen().getView().findViewById(R.id.back).performClick();
        assertTrue(app.settleUntil(() -> app.currentScreen() instanceof CouponsFragment, 5000));
        app.settle(1000);
        // Back on the list, the used coupon must show the unliked icon, the count of 5 and the
        // used layer, and its mile icon must be hidden.
        View used = cell(page((CouponsFragment) app.currentScreen(), 0), "物産展500円引き");
        assertFalse(liked(used));
        assertEquals("5", text(used, R.id.favorite_count_text));
        assertEquals(View.VISIBLE, used.findViewById(R.id.flUsedLayer).getVisibility());
        assertEquals(View.GONE, used.findViewById(R.id.mile_icon).getVisibility());
    }

    /** Starts as the stand-in's coupon member and opens the coupons screen from the topics screen. */
    static CouponsFragment openCoupons(AppDriver app) throws Exception {
        // These device and member ids must match the coupon user in the server's data.
        app.startRegistered("coupon-demo-device", "90000001");
        assertTrue(app.settleUntil(() -> app.currentScreen() instanceof TopicsFragment, 20000));
        app.currentScreen().getView().findViewById(R.id.coupons).performClick();
        // It also waits for pagerReady, because page() asks the pager's adapter for tab fragments
        // and needs the pager set up.
        assertTrue(app.settleUntil(() -> app.currentScreen() instanceof CouponsFragment
                && ((CouponsFragment) app.currentScreen()).pagerReady, 10000));
        return (CouponsFragment) app.currentScreen();
    }

    static CouponListFragment page(CouponsFragment coupons, int tab) {
        // It asks the pager's adapter for the fragment of the given tab.
        return (CouponListFragment) coupons.viewPager.getAdapter().instantiateItem(coupons.viewPager, tab);
    }

    static List<String> titles(CouponListFragment page) {
        List<String> titles = new ArrayList<>();
        // Returns an empty list while the page has no recyclerView yet, so settleUntil can poll
        // this without a null failure. Cells that are not laid out are never counted.
        for (int i = 0; page.recyclerView != null && i < page.recyclerView.getChildCount(); i++) {
            titles.add(text(page.recyclerView.getChildAt(i), R.id.main_text));
        }
        return titles;
    }

    static View cell(CouponListFragment page, String title) {
        for (int i = 0; i < page.recyclerView.getChildCount(); i++) {
            // The first cell with this title wins; if none matches, the AssertionError names the
            // title and fails the test.
            if (title.equals(text(page.recyclerView.getChildAt(i), R.id.main_text))) return page.recyclerView.getChildAt(i);
        }
        throw new AssertionError("no coupon " + title);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static boolean liked(View cell) {
        // A cell counts as liked only when its icon was made from header_iine_01; any other
        // drawable counts as not liked.
        return resId(cell.findViewById(R.id.iineimageView)) == R.drawable.header_iine_01;
    }

    static int resId(View image) {
        // This relies on Robolectric's drawable shadow remembering the resource id the drawable
        // was created from.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }
}
