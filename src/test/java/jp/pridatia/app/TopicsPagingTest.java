/*
 * Checks paging on the overall tab. The data gains thirty titled topics, making 36, and the grid's
 * item count is tracked as the scroll view is moved to its end. failNext makes the API-34 check
 * fail once, showing that a failed check reports the error and does not page, while the next
 * scroll does. scrollToEnd moves the page's NestedScrollView directly, because the grid is found
 * inside that page.
 */
package jp.pridatia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.kintetsudept.app.kintetsudept.R;
import standin.StandInServer;

/**
 * Paging: the overall tab of 36 topics (one without a title) shows its first page of 20 less the
 * banners and the untitled one; scrolled to the end it asks for the rest from the 20th on, once
 * (and again when the check for changes before it failed).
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
        // Thirty extra topics, ids 1001 to 1030, all in store 1 and category 11, with no likes and
        // top_position 0.
        for (int i = 1; i <= 30; i++) {
            topics.put(new JSONObject().put("id", 1000 + i).put("store_id", 1).put("category_id", 11).put("title", "追加" + i)
                    .put("published_at", "20240301100000").put("favorite_count", 0).put("top_position", 0));
        }
        TopicsJobTest.startAsMember(app, data);

        View page = TopicsJobTest.showTab(app, "すべて");
        RecyclerView grid = page.findViewById(R.id.GridView);
        // 17 = the first page of 20, less 2 banners and 1 untitled topic.
        assertEquals(17, grid.getAdapter().getItemCount());

        // A failed check for changes (API-34) shows its error; the next scroll to the end pages on.
        StandInServer.failNext("API-34", 500, "error");
        scrollToEnd(page);
        app.settle(1500);
        // Still 17: the failed check stopped the next page from loading.
        assertEquals(17, grid.getAdapter().getItemCount());
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.err_code_400_500), shadowOf(error).getMessage().toString());
        // The error is closed with its positive button. Scrolling back to the top first means the
        // next scroll to the end is a new move.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((NestedScrollView) page.findViewById(R.id.scrollView)).scrollTo(0, 0);
        app.settle(300);
        scrollToEnd(page);
        // 33 = the first 17 plus the 16 topics from the 21st to the 36th.
        assertTrue(app.settleUntil(() -> grid.getAdapter().getItemCount() == 33, 5000));
        // A second scroll to the end must not load again; the checks below still expect 33 cells.
        scrollToEnd(page);
        app.settle(1500);
        List<String> titles = new ArrayList<>();
        for (int i = 1; i <= 30; i++) titles.add("追加" + i);
        List<String> shown = AppDriver.visibleTexts(grid);
        // Four texts for each of the 33 cells, so no cell was added twice.
        assertEquals(33 * 4, shown.size());
        // After the first three cells, the 追加 titles appear once each, in order from 1 to 30.
        assertEquals(titles, shown.subList(3 * 4, shown.size()).stream().filter(t -> t.startsWith("追加")).collect(java.util.stream.Collectors.toList()));
    }

    private void scrollToEnd(View page) {
        NestedScrollView scroll = page.findViewById(R.id.scrollView);
        // The furthest scroll offset is the content height less the view's own height, so both
        // must already be measured.
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
    }
}
