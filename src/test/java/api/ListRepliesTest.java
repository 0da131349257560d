/*
 * Loads the URL table, then issues two coupon fetches and then two category fetches back to back,
 * without waiting between the calls of a pair. The test checks that each listener gets a reply
 * parsed for its own request. Every callback appends "name result;" to one shared log, and await
 * waits until the number of ';' reaches the expected number of replies. The expected strings also
 * fix the order in which the two replies of a pair are reported.
 */
package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.card.CategoryList;
import app.card.CouponStore;
import app.coupon.model.ApiResponse;
import app.listener.LayerListener;
import app.listener.MeasureListener;
import app.listener.OffsetListener;
import app.managers.CouponManager;
import app.managers.UrlManager;

import jp.pridatia.app.AppDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** Coupon and notice list calls in flight at once: each reply is parsed as its own call asked. */
@RunWith(RobolectricTestRunner.class)
public class ListRepliesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AppDriver driver = new AppDriver();
    /**
     * Shared by all listeners; each entry ends in ';', which await counts.
     */
    private final StringBuilder calls = new StringBuilder();

    @After
    public void stop() {
        StandInServer.stop();
    }

    private OffsetListener coupons(String name) {
        return new OffsetListener() {
            public void offset(CouponStore store) {
                String all;
                try {
                    // Section index 2 is the third section; if reading it throws, "no sections" is
                    // logged so the assertion shows it instead of the test crashing.
                    all = String.valueOf(store.getCount(2));
                } catch (RuntimeException e) {
                    all = "no sections";
                }
                calls.append(name).append(" ").append(all).append(";");
            }
            public void tap(ApiResponse response) { calls.append(name).append(" error;"); }
            public void invalidate() { calls.append(name).append(" update;"); }
        };
    }

    private MeasureListener notices(String name) {
        return new MeasureListener() {
            public void measure(CategoryList list) { calls.append(name).append(" ").append(list.getCategoryCount()).append(";"); }
            public void sync(ApiResponse response) { calls.append(name).append(" error;"); }
            public void invalidate() { calls.append(name).append(" update;"); }
        };
    }

    /**
     * Fails with the log so far as its message if the count isn't reached within the 10000 limit
     * given to settleUntil; the whole log is returned, not cleared.
     */
    private String await(int replies) {
        boolean done = driver.settleUntil(() -> calls.chars().filter(c -> c == ';').count() == replies, 10000);
        assertTrue(calls.toString(), done);
        return calls.toString();
    }

    @Test
    public void aFullListAndALaterPageInFlightEachKeepTheirOwnKind() throws Exception {
        StandInServer.start();
        UrlManager.getInstance().fetchUrls(context, new LayerListener() {
            public void begin(ApiResponse response) { calls.append("urls error;"); }
            public void finish() { calls.append("urls;"); }
            public void invalidate() { calls.append("urls update;"); }
        });
        // The URL table is fetched and awaited first, and the log is then cleared so that the next
        // await counts only list replies.
        assertEquals("urls;", await(1));
        calls.setLength(0);

        // The whole coupon list (three sections, "all" the third) and then a later page of "all".
        CouponManager.getInstance().fetchCoupons(context, -1, 0, 0, "", coupons("full"));
        CouponManager.getInstance().fetchCoupons(context, 2, 20, 0, "all", coupons("page"));
        // The full request's listener must see 20 in section 2 and the page request's listener 23;
        // a swapped or misparsed reply changes a count or logs "no sections".
        assertEquals("full 20;page 23;", await(2));
        calls.setLength(0);

        // The notice categories, then a later page of one category's notices.
        new CategoryListFetcher().fetchCategories(context, -1, 0, 0, "", -1, notices("full"));
        new CategoryListFetcher().fetchCategories(context, 1, 20, 20, "1", -1, notices("page"));
        // Both the full list and the page report 4 categories.
        assertEquals("full 4;page 4;", await(2));
    }
}
