/*
 * Puts filter id "3" into prefs before opening the coupons screen. The test then checks that the
 * spinner shows 郊外店 and the store page shows its empty message. It also checks that the all page,
 * index 2, starts with that filter's coupons and that the pref is still "3" afterwards.
 */
package app.list;

import static app.list.CouponsJobTest.openCoupons;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import java.util.List;

import app.card.PrefsHelper;
import jp.co.kintetsudept.app.kintetsudept.R;
import jp.pridatia.app.AppDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The coupon filter kept in prefs from an earlier run applies when the coupons open again. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CouponFilterTest {
    private final AppDriver app = new AppDriver();

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void keptFilterIsShownAndSent() throws Exception {
        PrefsHelper.putPrefString(RuntimeEnvironment.getApplication(), "COUPON_FILTER_ID", "3"); // 郊外店
        CouponsFragment coupons = openCoupons(app);
        app.settle(500);

        assertEquals("郊外店", ((TextView) coupons.filterSpinner.getSelectedView()).getText().toString());
        // No favourite store's coupon is from 郊外店; the all page starts with its coupons.
        CouponListFragment store = CouponsJobTest.page(coupons, 0);
        assertEquals(View.VISIBLE, store.getView().findViewById(R.id.nglayout).getVisibility());
        assertEquals("ご利用いただけるクーポンはありません。", CouponsJobTest.text(store.getView(), R.id.ngtext));
        coupons.viewPager.setCurrentItem(2);
        // Switching to the all page starts its load, so the test waits up to 5000 for titles
        // before reading them.
        assertTrue(app.settleUntil(() -> !CouponsJobTest.titles(CouponsJobTest.page(coupons, 2)).isEmpty(), 5000));
        List<String> all = CouponsJobTest.titles(CouponsJobTest.page(coupons, 2));
        assertEquals(List.of("紳士服3,000円引き", "ネクタイ20%オフ"), all.subList(0, 2));
        // Opening and showing the screen must not overwrite the kept filter.
        assertEquals("3", PrefsHelper.getPrefString(RuntimeEnvironment.getApplication(), "COUPON_FILTER_ID"));
    }
}
