/*
 * Drives the app through the store screen from start to finish. openStores registers a user with a
 * chosen favourites list, launches the app, waits for the topics screen and taps the store footer.
 * The test then switches between the pager's two lists, toggles hearts, and compares the rows with
 * what serverFavourites reads back from the server. names, row and favourite read only the
 * RecyclerView rows that are laid out, so the pager must settle after setCurrentItem before a row
 * is touched. Every step shares the one AppDriver, which stop tears down after the test.
 */
package jp.pridatia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.list.StoresFragment;
import app.list.TopicsFragment;
import jp.co.kintetsudept.app.kintetsudept.R;
import standin.StandInServer;

/**
 * J8: footer store → StoresFragment, its all and favourite tabs, a favourite added and removed, a
 * store page opened outside, the screen recreated.
 */
@RunWith(RobolectricTestRunner.class)
public class StoresJobTest {
    /**
     * Used both to register the user and to query the server, so serverFavourites reads the same
     * account the app changed.
     */
    static final String DEVICE = "stores-user";
    private final AppDriver app = new AppDriver();

    @After
    public void stop() {
        app.stop();
    }

    /** The registered user's favourite stores on the server (API-05). */
    static String serverFavourites(String device) throws Exception {
        // Returns the array's compact JSON text, such as "[1,2]". Callers compare it as a string,
        // so element order matters to assertEquals.
        return new JSONObject(AppDriver.callServer(device, "api/05", "{}")).getJSONArray("favorite_store_ids").toString();
    }

    /** The store names a tab shows (rows laid out), in order. */
    static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>(AppDriver.visibleTexts(list));
        // Every "イベントカレンダー" text is dropped, so only store names remain to compare with the
        // expected list.
        names.removeIf("イベントカレンダー"::equals);
        return names;
    }

    static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a position with no laid-out row, so
        // the list must have settled first or this line throws a NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static boolean favourite(View row) {
        ImageView heart = row.findViewById(R.id.okiniiriimageView);
        // A row counts as favourite only when its heart drawable was created from store_heart_01;
        // a drawable from any other resource reads as not favourite.
        return shadowOf(heart.getDrawable()).getCreatedFromResId() == R.drawable.store_heart_01;
    }

    /** A registered user with the given favourites, the app started and the store footer tapped. */
    static StoresFragment openStores(AppDriver app, String device, String favourites) throws Exception {
        StandInServer.start();
        StandInServer.setEventTheme(false);
        // favourites is spliced in as raw JSON, so the caller must pass an array literal such as
        // "[1]".
        AppDriver.registeredUser(device, "{\"favorite_store_ids\":" + favourites + "}");
        app.launch();
        assertTrue(app.settleUntil(() -> app.currentScreen() instanceof TopicsFragment, 15000));
        app.currentScreen().getView().findViewById(R.id.store).performClick();
        // Waiting for 9 items in the first pager list keeps the test from reading the all tab
        // before its stores have arrived.
        assertTrue(app.settleUntil(() -> app.currentScreen() instanceof StoresFragment
                && app.pagerList(0).getAdapter().getItemCount() == 9, 10000));
        return (StoresFragment) app.currentScreen();
    }

    @Test
    public void tabsFavouritesAndStorePage() throws Exception {
        // Store 1 starts as the only favourite, which is why the first row's heart is full and the
        // favourites tab lists just 本店.
        StoresFragment stores = openStores(app, DEVICE, "[1]");
        ViewPager pager = stores.getView().findViewById(R.id.pager);
        RecyclerView all = app.pagerList(0), favourites = app.pagerList(1);
        assertEquals("本店", names(all).get(0));
        assertTrue(favourite(row(all, 0)));
        pager.setCurrentItem(1);
        assertTrue(app.settleUntil(() -> names(favourites).equals(List.of("本店")), 5000));

        // 駅前店 added on the all tab: the server keeps it and the favourites tab lists it
        pager.setCurrentItem(0);
        // The pause lets the pager switch pages and lay out the all tab's rows before row(all, 1)
        // reads them.
        app.settle(300);
        row(all, 1).findViewById(R.id.okiniiriimageView).performClick();
        assertTrue(app.settleUntil(() -> names(favourites).equals(List.of("本店", "駅前店")), 5000));
        // The server now holds stores 1 and 2: tapping the heart on row 1 added store 2 to the
        // starting [1].
        assertEquals("[1,2]", serverFavourites(DEVICE));
        assertTrue(favourite(row(all, 1)));

        // 本店 removed on the favourites tab: gone there, and its heart is empty on the all tab
        pager.setCurrentItem(1);
        app.settle(300);
        row(favourites, 0).findViewById(R.id.okiniiriimageView).performClick();
        assertTrue(app.settleUntil(() -> names(favourites).equals(List.of("駅前店")), 5000));
        assertEquals("[2]", serverFavourites(DEVICE));
        // A removal made on the favourites tab must also show on the all tab, so both lists are
        // kept in step.
        assertFalse(favourite(row(all, 0)));

        // a store's picture opens its page outside the app
        row(favourites, 0).findViewById(R.id.imageButton).performClick();
        // The picture tap starts an ACTION_VIEW activity, not a screen inside the app, so the
        // intent is read from the activity's started intents.
        Intent view = shadowOf(app.controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://store.example/station", view.getDataString());

        // recreated from its saved state, the screen shows the favourites tab it was on
        app.controller.recreate();
        // recreate rebuilds the activity, so the favourites list must come back with 駅前店 alone,
        // which shows the removal outlived the old instance.
        assertTrue(app.settleUntil(() -> names(app.pagerList(1)).equals(List.of("駅前店")), 5000));
    }
}
