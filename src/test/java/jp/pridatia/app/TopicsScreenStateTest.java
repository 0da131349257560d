/*
 * Follows the topics screen's pages through three changes: a like in the overall tab made before
 * the likes tab is first shown, leaving through the side menu to miles and coming back, and
 * activity recreation. titles reads the text of each laid-out grid child in layout order. Tab
 * contents are compared with FASHION, the two topics expected under ファッション.
 */
package jp.pridatia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.list.MileFragment;
import app.list.TopicsFragment;
import jp.co.kintetsudept.app.kintetsudept.R;

/**
 * The topics screen's pages over time: the likes tab shown first after a like in the overall tab,
 * the screen reached again from the side menu, and the screen recreated from its saved state.
 */
@RunWith(RobolectricTestRunner.class)
public class TopicsScreenStateTest {
    private static final List<String> FASHION = Arrays.asList("紳士服フェア", "雑貨フロアのリニューアル");
    private final AppDriver app = new AppDriver();

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void likesTabSideMenuReturnAndRecreation() throws Exception {
        // The member likes 105 from the start; 103, liked now, comes before it in the server's list.
        JSONObject data = TopicsJobTest.startingData();
        // Replaces the first member's likes with 105 alone, so what else the likes tab lists comes
        // from the like made below.
        data.getJSONArray("members").getJSONObject(0).put("liked_topic_ids", new JSONArray().put(105));
        TopicsJobTest.startAsMember(app, data);
        View food = TopicsJobTest.cell(TopicsJobTest.showTab(app, "すべて"), "地下食品フロアのおすすめ");
        food.findViewById(R.id.iine_footer).performClick();
        // A count of 2 shows the like has been applied before the likes tab is opened.
        assertTrue(app.settleUntil(() -> ((TextView) food.findViewById(R.id.iineNum)).getText().toString().equals("2"), 8000));
        View likes = TopicsJobTest.showTab(app, "いいね");
        // The tab is first shown after the like, so it must list the new like ahead of the topic
        // liked from the start.
        assertTrue(app.settleUntil(() -> titles(likes).equals(Arrays.asList("地下食品フロアのおすすめ", "雑貨フロアのリニューアル")), 5000));

        // Miles, then topics again from the side menu: the overall tab, and another tab tapped.
        app.pickMenuItem(5);
        assertTrue(app.settleUntil(() -> app.currentScreen() instanceof MileFragment, 10000));
        app.pickMenuItem(6);
        // getView is checked as well, because the fragment can be current before its view exists.
        assertTrue(app.settleUntil(() -> app.currentScreen() instanceof TopicsFragment && app.currentScreen().getView() != null, 10000));
        app.settle(1000);
        assertEquals(FASHION, titles(TopicsJobTest.showTab(app, "ファッション")));

        // Recreated from its saved state, the screen shows its topics again.
        app.controller.recreate();
        // A fixed wait lets the rebuilt activity reload its pages.
        app.settle(3000);
        assertEquals(FASHION, titles(TopicsJobTest.showTab(app, "ファッション")));
    }

    /** The titles in the page's grid, in order. */
    private static List<String> titles(View page) {
        RecyclerView grid = page.findViewById(R.id.GridView);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.text)).getText().toString());
        return titles;
    }
}
