/*
 * Launches a registered user without an event theme and opens the links list from side menu item
 * 7. The test checks the list's two titles and clicks the second, which must start an outside
 * ACTION_VIEW intent. It then fills the push fields of the SettingsManager singleton so that the
 * next links load finds a waiting push. It presses that push's OK, waits for the stores screen it
 * leads to, and opens the links again to confirm the push dialog is gone.
 */
package jp.pridatia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.list.LinksFragment;
import app.list.StoresFragment;
import app.list.TopicsFragment;
import app.managers.SettingsManager;
import jp.co.kintetsudept.app.kintetsudept.R;
import standin.StandInServer;

/**
 * J11: side menu 7 → LinksFragment: the banner links (API-19), one opened outside the app; a push
 * shown on it is not shown again once its OK was pressed.
 */
@RunWith(RobolectricTestRunner.class)
public class LinksJobTest {
    private final AppDriver app = new AppDriver();

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void linksListedAndOpenedOutside() throws Exception {
        StandInServer.start();
        // The event theme is turned off so that no download prompt interrupts start-up before the
        // topics screen.
        StandInServer.setEventTheme(false);
        AppDriver.registeredUser("links-user", "{\"favorite_store_ids\":[1]}");
        app.launch();
        assertTrue(app.settleUntil(() -> app.currentScreen() instanceof TopicsFragment, 15000));
        app.pickMenuItem(7);
        assertTrue(app.settleUntil(() -> app.currentScreen() instanceof LinksFragment
                && ((RecyclerView) app.currentScreen().getView().findViewById(R.id.GridView)).getAdapter().getItemCount() == 2, 5000));
        RecyclerView links = app.currentScreen().getView().findViewById(R.id.GridView);
        assertEquals(List.of("オンラインショップ", "友の会のご案内"), AppDriver.visibleTexts(links));

        // Robolectric records the started activity instead of running it, so
        // getNextStartedActivity can inspect the intent the click produced.
        links.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent view = shadowOf(app.controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://store.example/club", view.getDataString());

        // a push waiting when the links load: its OK opens the target and clears it, so the next
        // load shows it no more
        SettingsManager push = SettingsManager.getInstance();
        // The fields are set directly on the singleton; with label "store" and url "1", the OK
        // press must lead to StoresFragment, as the wait below expects.
        push.body = "本文";
        push.label = "store";
        push.url = "1";
        push.note = "p1";
        app.pickMenuItem(7);
        assertTrue(app.settleUntil(() -> app.dialog("PUSH") != null && app.dialog("PUSH").getDialog() != null, 5000));
        app.dialog("PUSH").getDialog().findViewById(R.id.dialog_button01).performClick();
        // requestsDone is part of the condition so that the requests started by the OK press have
        // finished before the menu is used again.
        assertTrue(app.settleUntil(() -> app.currentScreen() instanceof StoresFragment && AppDriver.requestsDone(), 10000));
        app.pickMenuItem(7);
        assertTrue(app.settleUntil(() -> app.currentScreen() instanceof LinksFragment && AppDriver.requestsDone(), 10000));
        // An extra settle gives a late push dialog time to appear, so the null check that follows
        // is meaningful.
        app.settle(500);
        assertNull(app.dialog("PUSH"));
    }
}
