/*
 * Checks that the activity writes its URL table to the InstanceKintetuAPP preferences when it
 * pauses, and that a recreated activity uses the saved table. The test makes one fresh start to
 * the how-to screen, pauses, recreates and resumes the activity, then follows a link whose URL
 * comes from that table.
 */
package jp.pridatia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import app.web.HowToUseFragment;
import app.web.SubWebViewFragment;

import jp.co.kintetsudept.app.kintetsudept.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J19: the URL table is saved encrypted when the activity pauses and read back when it is created again. */
@RunWith(RobolectricTestRunner.class)
public class SessionStateJobTest {
    private final AppDriver app = new AppDriver();

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void urlTableIsSavedOnPauseAndReadWhenTheActivityIsRecreated() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences saved = context.getSharedPreferences("InstanceKintetuAPP", Context.MODE_PRIVATE);
        app.start();
        assertTrue(app.settleUntil(() -> app.currentScreen() instanceof HowToUseFragment, 15000));

        app.controller.pause();
        String status = saved.getString("status", "");
        // The saved value must be non-empty, yet it must not contain the page path web/02 in plain
        // text.
        assertFalse(status.isEmpty());
        assertFalse(status.contains("web/02"));

        // The recreated activity reads the saved table, keeps the restored screen and, stopped
        // again, saves the same table.
        app.controller.stop().recreate();
        // Only the length is compared with the value saved before recreating.
        assertEquals(status.length(), saved.getString("status", "").length());
        app.controller.start().resume();
        app.settle(500);
        assertTrue(app.currentScreen() instanceof HowToUseFragment);
        // The tap's target URL comes from the table read back on recreation: app_url followed by
        // web/02.
        app.currentScreen().getView().findViewById(R.id.tapbutton).performClick();
        assertTrue(app.settleUntil(() -> app.currentScreen() instanceof SubWebViewFragment, 5000));
        WebView page = app.currentScreen().getView().findViewById(R.id.content_web);
        assertEquals(context.getString(R.string.app_url) + "web/02", shadowOf(page).getLastLoadedUrl());
    }
}
