package jp.pridatia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.kintetsudept.app.kintetsudept.R;

/**
 * Paging: the overall tab of 36 topics (one without a title) shows its first page of 20 less the
 * banners and the untitled one; scrolled to the end it asks for the rest from the 20th on, once.
 */
@RunWith(RobolectricTestRunner.class)
public class TopicsPagingTest {
    private final AppDriver app = new AppDriver();

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageOnce() throws Exception {
        JSONObject data = TopicsJobTest.startingData();
        JSONArray topics = data.getJSONArray("topics");
        for (int i = 1; i <= 30; i++) {
            topics.put(new JSONObject().put("id", 1000 + i).put("store_id", 1).put("category_id", 11).put("title", "追加" + i)
                    .put("published_at", "20240301100000").put("favorite_count", 0).put("top_position", 0));
        }
        TopicsJobTest.startAsMember(app, data);

        View page = TopicsJobTest.showTab(app, "すべて");
        RecyclerView grid = page.findViewById(R.id.GridView);
        assertEquals(17, grid.getAdapter().getItemCount());
        scrollToEnd(page);
        assertTrue(app.settleUntil(() -> grid.getAdapter().getItemCount() == 33, 5000));
        scrollToEnd(page);
        app.settle(1500);
        List<String> titles = new ArrayList<>();
        for (int i = 1; i <= 30; i++) titles.add("追加" + i);
        List<String> shown = AppDriver.visibleTexts(grid);
        assertEquals(33 * 4, shown.size());
        assertEquals(titles, shown.subList(3 * 4, shown.size()).stream().filter(t -> t.startsWith("追加")).collect(java.util.stream.Collectors.toList()));
    }

    private void scrollToEnd(View page) {
        NestedScrollView scroll = page.findViewById(R.id.scrollView);
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
    }
}
