/*
 * Takes one topic's like through its whole life using TopicsJobTest's helpers. It likes 紳士服フェア on
 * its page, waits for the points animation to appear and then go, leaves by a coupon link and
 * comes back, then unlikes from the likes tab until the tab is empty. count reads a grid cell's
 * like number so the overall tab can be checked before and after.
 */
package jp.pridatia.app;

import static jp.pridatia.app.TopicsJobTest.assertLike;
import static jp.pridatia.app.TopicsJobTest.cell;
import static jp.pridatia.app.TopicsJobTest.openedTopic;
import static jp.pridatia.app.TopicsJobTest.showTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.list.TopicsFragment;
import app.managers.UrlManager;
import app.web.CouponWebFragment;
import app.web.TopicWebViewFragment;
import jp.co.kintetsudept.app.kintetsudept.R;
import standin.StandInServer;

/**
 * Like state and count: a like on a topic's page earns points, stays when the page is made again
 * and reaches the topics screen; an unlike on the likes tab takes the topic off that tab, and the
 * last one leaves the tab empty.
 */
@RunWith(RobolectricTestRunner.class)
public class TopicsLikeTest {
    private final AppDriver app = new AppDriver();

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void likeOnThePageUnlikeOnTheLikesTab() throws Exception {
        TopicsJobTest.startAsMember(app, StandInServer.DATA);
        cell(showTab(app, "すべて"), "紳士服フェア").performClick();
        TopicWebViewFragment detail = openedTopic(app);
        assertLike(detail, false, "0");
        detail.getView().findViewById(R.id.iine).performClick();
        // The animation must appear; waiting for it to disappear keeps it from being on screen
        // during the next steps.
        assertTrue(app.settleUntil(() -> TopicsJobTest.pointsShown(app.controller.get().getSupportFragmentManager()), 5000));
        assertLike(detail, true, "1");
        assertTrue(app.settleUntil(() -> !TopicsJobTest.pointsShown(app.controller.get().getSupportFragmentManager()), 5000));
        // The page's coupon link and back: the page, made again, still shows the like.
        WebView web = TopicsJobTest.loaded(app, detail);
        // Feeds the app-scheme link straight to the page's WebViewClient, as a tapped link would.
        // action=5 with a coupon URL built from WEB-08 opens CouponWebFragment.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "pridatia-app://?action=5&url="
                + Uri.encode(UrlManager.getInstance().getUrlById("WEB-08").getUrl() + "204/0") + "&id=204&favorite=1&is_favorite=0");
        assertTrue(app.settleUntil(() -> app.currentScreen() instanceof CouponWebFragment, 5000));
        // Back from the coupon makes a new topic page; openedTopic waits for it before the like is
        // checked again.
        app.controller.get().onBackPressed();
        detail = openedTopic(app);
        assertLike(detail, true, "1");
        detail.getView().findViewById(R.id.back).performClick();
        assertTrue(app.settleUntil(() -> app.currentScreen() instanceof TopicsFragment, 5000));
        // The overall tab's count went from 0 to 1 for this topic.
        assertEquals("1", count(TopicsJobTest.page(app), "紳士服フェア"));

        View likes = showTab(app, "いいね");
        // Two cells of four texts each: 北海道物産展, liked in the data from the start, and the newly
        // liked 紳士服フェア.
        assertEquals(Arrays.asList("北海道物産展", "駅前店", "2024.4.8", "8", "紳士服フェア", "郊外店", "2024.4.1", "1"),
                AppDriver.visibleTexts(likes.findViewById(R.id.GridView)));
        cell(likes, "紳士服フェア").findViewById(R.id.iine_footer).performClick();
        assertTrue(app.settleUntil(() -> AppDriver.visibleTexts(likes.findViewById(R.id.GridView))
                .equals(Arrays.asList("北海道物産展", "駅前店", "2024.4.8", "8")), 5000));
        cell(likes, "北海道物産展").findViewById(R.id.iine_footer).performClick();
        // Once the last like is removed, the empty-tab text takes the place of the cells.
        assertTrue(app.settleUntil(() -> AppDriver.findText(likes, "いいねしたトピックスはありません。") != null, 5000));

        // The unlike also reaches the overall tab, where the count drops from 1 to 0.
        assertEquals("0", count(showTab(app, "すべて"), "紳士服フェア"));
    }

    private static String count(View page, String title) {
        return ((TextView) cell(page, title).findViewById(R.id.iineNum)).getText().toString();
    }
}
