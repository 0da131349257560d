/*
 * Runs the topics screen from a member's start and supplies helpers that the other topics tests
 * import. startAsMember writes the preferences a registered member would have, starts the app with
 * a server data file, declines the event-theme dialog and waits for TopicsFragment. showTab taps a
 * tab and returns the current pager page, and cell climbs from a title to its grid cell.
 * openedTopic waits for a topic page, loaded delivers the end of a WebView load by hand, and
 * pointsShown and assertLike inspect the feedback a like gives. startingData, together with the
 * JSONObject overload of startAsMember, lets a test change the data before the app starts.
 */
package jp.pridatia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.list.TopicsFragment;
import app.web.TopicWebViewFragment;
import jp.co.kintetsudept.app.kintetsudept.R;
import jp.pridatia.app.Core.Views.ExtendFrameWebView;
import standin.StandInServer;

/**
 * J4 from the start: the data file's member (favourite stores 1 and 2, topic 102 liked) reaches
 * the topics screen, likes a topic in the overall tab's grid, opens it, and opens the liked one
 * from the carousel.
 */
@RunWith(RobolectricTestRunner.class)
public class TopicsJobTest {
    private final AppDriver app = new AppDriver();

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void topicsFromTheStart() throws Exception {
        TopicsFragment topics = startAsMember(app, StandInServer.DATA);
        // The header's bell counts the 23 unread notices (API-04) on this first screen too.
        assertTrue(app.settleUntil(() -> NoticesJobTest.badge(topics) == 23, 5000));
        // The two store tabs come before the fixed tabs; visibleTexts returns the titles in layout
        // order.
        assertEquals(Arrays.asList("駅前店", "本店", "すべて", "いいね", "ファッション", "グルメ"),
                AppDriver.visibleTexts(topics.getView().findViewById(R.id.tabs)));

        // 101 and 102 go to the carousel; 106, whose title is empty, is left out.
        View page = showTab(app, "すべて");
        // The first topic's date is built from today minus two days, in the grid's yyyy.M.d form
        // without leading zeros, for example 2024.4.1 rather than 2024.04.01.
        String twoDaysAgo = LocalDate.now().minusDays(2).format(DateTimeFormatter.ofPattern("yyyy.M.d"));
        // Each cell contributes four texts in order (title, store, date, like count), so three
        // cells give twelve.
        assertEquals(Arrays.asList("地下食品フロアのおすすめ", "本店", twoDaysAgo, "1", "紳士服フェア", "郊外店", "2024.4.1", "0",
                "雑貨フロアのリニューアル", "駅前店", "2024.3.28", "2"), AppDriver.visibleTexts(page.findViewById(R.id.GridView)));
        final View food = cell(page, "地下食品フロアのおすすめ");
        // All three badges must be visible before the topic is opened, so the later GONE checks
        // prove that reading it changed them.
        for (int badge : new int[] {R.id.new_badge, R.id.has_coupon_image, R.id.mile_icon}) {
            assertEquals(View.VISIBLE, food.findViewById(badge).getVisibility());
        }

        // A like in the grid: points with their animation, then the like and its count.
        food.findViewById(R.id.iine_footer).performClick();
        // pointsShown searches nested fragment managers, because the animation may be shown by a
        // page rather than by the activity itself.
        assertTrue(app.settleUntil(() -> pointsShown(app.controller.get().getSupportFragmentManager()), 5000));
        // The count goes from 1 to 2. The 8 s wait also covers the points animation that is shown
        // first.
        assertTrue(app.settleUntil(() -> ((TextView) food.findViewById(R.id.iineNum)).getText().toString().equals("2"), 8000));

        // Its page shows the like; once loaded the topic is read, and its NEW and mile badges go.
        food.performClick();
        TopicWebViewFragment detail = openedTopic(app);
        assertLike(detail, true, "2");
        // Marking the topic read depends on the end of the load, which loaded delivers by hand.
        loaded(app, detail);
        detail.getView().findViewById(R.id.back).performClick();
        assertTrue(app.settleUntil(() -> app.currentScreen() instanceof TopicsFragment, 5000));
        // The page and cell are looked up again after returning, rather than reusing the food
        // view.
        View read = cell(page(app), "地下食品フロアのおすすめ");
        assertEquals(View.GONE, read.findViewById(R.id.new_badge).getVisibility());
        assertEquals(View.GONE, read.findViewById(R.id.mile_icon).getVisibility());

        // The banner shown (it turns every 3 s): 101, or 102, which is liked from the start.
        ViewPager carousel = page(app).findViewById(R.id.carousel);
        // x is one pixel inside the carousel's visible left edge, so the child whose bounds
        // contain it is the banner on screen.
        int x = carousel.getScrollX() + carousel.getPaddingLeft() + 1;
        for (int i = 0; i < carousel.getChildCount(); i++) {
            View banner = carousel.getChildAt(i);
            // Only the child spanning x is clicked; with banners laid out side by side, just one
            // covers that point.
            if (banner.getLeft() <= x && x < banner.getRight()) banner.performClick();
        }
        detail = openedTopic(app);
        int id = detail.getArguments().getInt("WEB_PAGE_TOPIC_ID");
        // Either id is accepted because the banner in view depends on how many 3 s turns have
        // passed.
        assertTrue(id == 101 || id == 102);
        // 102 is expected liked with count 8; 101 is expected not liked with count 4.
        assertLike(detail, id == 102, id == 102 ? "8" : "4");
    }

    /** The stand-in server's starting data, for a test to change and start with. */
    static JSONObject startingData() throws Exception {
        // Reads the file again on each call, so every caller gets its own object to change.
        return new JSONObject(new String(Files.readAllBytes(Paths.get(StandInServer.DATA)), StandardCharsets.UTF_8));
    }

    /** startAsMember with the stand-in server's data changed from startingData(). */
    static TopicsFragment startAsMember(AppDriver app, JSONObject data) throws Exception {
        // The changed data is written to this path under target, overwriting any earlier file
        // there, and the path is passed on.
        File file = new File("target/stand-in-data.json");
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        return startAsMember(app, file.getPath());
    }

    /** Starts as the data file's member (the prefs the app keeps after registration) and declines the event theme. */
    static TopicsFragment startAsMember(AppDriver app, String dataFile) throws Exception {
        // commit writes synchronously, so the preferences exist before the app starts and reads
        // them.
        RuntimeEnvironment.getApplication().getSharedPreferences("PridatiaPreference", Context.MODE_PRIVATE).edit()
                .putString("PREF_USER_ID", "20000001").putString("PREF_UUID", "member-topics").commit();
        app.start(dataFile);
        // The first dialog to appear is taken to be the event-theme question, and its negative
        // button declines it.
        assertTrue(app.settleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 15000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(app.settleUntil(() -> app.currentScreen() instanceof TopicsFragment, 15000));
        return (TopicsFragment) app.currentScreen();
    }

    /** Taps the tab with this title; returns the page it shows. */
    static View showTab(AppDriver app, String title) {
        AppDriver.findText(app.currentScreen().getView().findViewById(R.id.tabs), title).performClick();
        // A fixed 1.5 s settle, not a condition, gives the pager time to move and the page
        // fragment time to lay out.
        app.settle(1500);
        return page(app);
    }

    /** The view of the page the topics screen shows. */
    static View page(AppDriver app) {
        ViewPager pager = app.currentScreen().getView().findViewById(R.id.pager);
        // instantiateItem is used to get the fragment at the current position; its view is the
        // page on screen.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
    }

    /** The grid cell of the topic with this title. */
    static View cell(View page, String title) {
        View view = AppDriver.findText(page, title);
        while (view.getParent() != page.findViewById(R.id.GridView)) view = (View) view.getParent();
        return view;
    }

    static TopicWebViewFragment openedTopic(AppDriver app) {
        assertTrue(app.settleUntil(() -> app.currentScreen() instanceof TopicWebViewFragment, 5000));
        // The extra half second lets the topic page fill its header before assertLike reads it.
        app.settle(500);
        return (TopicWebViewFragment) app.currentScreen();
    }

    /** Hands the page's WebViewClient the end of the load, as the WebView would; returns the WebView. */
    static WebView loaded(AppDriver app, Fragment detail) {
        WebView web = ((ExtendFrameWebView) detail.getView().findViewById(R.id.content_web)).getExWebView();
        // The last loaded URL is passed, so the client sees the end of the same page it was asked
        // to load.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        app.settle(1000);
        return web;
    }

    /** Whether the points animation (tag ANIME) is shown by a screen or one of its pages. */
    static boolean pointsShown(FragmentManager manager) {
        if (manager.findFragmentByTag("ANIME") != null) return true;
        for (Fragment fragment : manager.getFragments()) {
            // getHost is checked first because getChildFragmentManager throws for a fragment that
            // is not attached.
            if (fragment.getHost() != null && pointsShown(fragment.getChildFragmentManager())) return true;
        }
        return false;
    }

    static void assertLike(Fragment detail, boolean liked, String count) {
        ImageView heart = detail.getView().findViewById(R.id.iine);
        // header_iine_01 is expected when liked and header_iine_00 when not, judged by the
        // resource the drawable came from.
        assertEquals(liked ? R.drawable.header_iine_01 : R.drawable.header_iine_00, shadowOf(heart.getDrawable()).getCreatedFromResId());
        assertEquals(count, ((TextView) detail.getView().findViewById(R.id.iinenum)).getText().toString());
    }
}
