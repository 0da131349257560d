/*
 * Uses the stores screen that StoresJobTest.openStores opens with favourites 1 and 2, together
 * with that class's helpers for row names, row views, the favourite mark and the server's list.
 * The test first scrolls the all tab so its first row leaves the screen, removes a favourite on
 * the favourites tab, and checks the all tab's row after scrolling back. It then tries to remove
 * the remaining favourite and checks that the removal is refused.
 */
package jp.pridatia.app;

import static jp.pridatia.app.StoresJobTest.favourite;
import static jp.pridatia.app.StoresJobTest.names;
import static jp.pridatia.app.StoresJobTest.row;
import static jp.pridatia.app.StoresJobTest.serverFavourites;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.list.StoresFragment;
import jp.co.kintetsudept.app.kintetsudept.R;

/**
 * The favourite count the stores screen keeps: a favourite removed on the favourites tab is also
 * taken off its row on the all tab when that row is scrolled out of sight, and the last favourite
 * cannot be removed (its dialog says so, the server keeps it).
 */
@RunWith(RobolectricTestRunner.class)
public class StoreFavouriteCountTest {
    /**
     * The device name is used both to open the screen and to read that device's favourites from
     * the server.
     */
    static final String DEVICE = "stores-count-user";
    private final AppDriver app = new AppDriver();

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void offScreenRowFollowsAndLastFavouriteStays() throws Exception {
        StoresFragment stores = StoresJobTest.openStores(app, DEVICE, "[1,2]");
        ViewPager pager = stores.getView().findViewById(R.id.pager);
        RecyclerView all = app.pagerList(0), favourites = app.pagerList(1);
        all.scrollToPosition(8);
        app.settle(300);
        // No view holder at position 0 proves the first row is out of sight while the favourite is
        // removed.
        assertNull(all.findViewHolderForAdapterPosition(0));

        pager.setCurrentItem(1);
        assertTrue(app.settleUntil(() -> names(favourites).equals(List.of("本店", "駅前店")), 5000));
        // Removes 本店, the first favourites row, leaving only 駅前店.
        row(favourites, 0).findViewById(R.id.okiniiriimageView).performClick();
        assertTrue(app.settleUntil(() -> names(favourites).equals(List.of("駅前店")), 5000));
        pager.setCurrentItem(0);
        all.scrollToPosition(0);
        app.settle(300);
        // The rebound row 0 of the all tab must no longer show the favourite mark.
        assertFalse(favourite(row(all, 0)));

        // 駅前店 is now the last favourite: the tap is refused with the dialog
        pager.setCurrentItem(1);
        app.settle(300);
        row(favourites, 0).findViewById(R.id.okiniiriimageView).performClick();
        // The refusal reuses the dialog tagged CONNECTION_ERROR, and its text must be
        // store_err_delll.
        assertTrue(app.settleUntil(() -> app.dialog("CONNECTION_ERROR") != null, 3000));
        View dialog = app.dialog("CONNECTION_ERROR").getDialog().getWindow().getDecorView();
        assertTrue(AppDriver.visibleTexts(dialog).contains(app.controller.get().getString(R.string.store_err_delll)));
        View close = dialog.findViewById(R.id.dialog_button01);
        assertTrue(app.settleUntil(close::isEnabled, 3000));
        close.performClick();
        assertTrue(app.settleUntil(() -> app.dialog("CONNECTION_ERROR") == null, 3000));
        // Closing the dialog changes nothing: the server still holds only store 2 and the tab
        // still lists 駅前店.
        assertEquals("[2]", serverFavourites(DEVICE));
        assertEquals(List.of("駅前店"), names(favourites));
    }
}
