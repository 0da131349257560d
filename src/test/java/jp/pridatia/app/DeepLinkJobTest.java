/*
 * Checks a deep link's page end to end. The app is built with a view intent carrying an action and
 * a token and shows its menu page first. Only after a pause and resume does it open a new page
 * built from the token, sent with the session's bearer key. A second pause and resume must leave
 * the screen and back stack unchanged, so the link is used once. AppSteps and AppDriver share one
 * driver, so steps.await and app.controller act on the same activity.
 */
package jp.pridatia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import app.managers.UserSession;
import app.web.WebPageFragment3;

import com.google.firebase.provider.FirebaseInitProvider;

import jp.co.kintetsudept.app.kintetsudept.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** J16: a deep link's "I-" page opens with its token once the user has left the app and comes back, and only once. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkJobTest {
    private final AppSteps steps = new AppSteps();
    private final AppDriver app = steps.app;

    @After
    public void stop() {
        app.stop();
    }

    /** The user leaves the app (it saves its state) and comes back to it. */
    private void leaveAndReturn() {
        // The same activity instance goes through pause, stop and state saving, then restart and
        // resume, as when the user switches away and back; it is not recreated.
        app.controller.pause().stop().saveInstanceState(new Bundle()).restart().resume();
        app.settle(500);
    }

    @Test
    public void deepLinkPageOpensWithItsTokenOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StandInServer.start();
        StandInServer.setEventTheme(false);
        AppDriver.registerUser();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("pridatia-app://?action=I-01&token=t0k3n"));
        // The manifest's filters must route the link to MainActivity, so building that activity
        // directly with the intent matches what the system would do.
        assertEquals(MainActivity.class.getName(), context.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        // Built here instead of through launch() because the activity needs the link intent;
        // assigning app.controller lets the helpers act on it.
        app.controller = Robolectric.buildActivity(MainActivity.class, link).setup();

        WebPageFragment3 menu = steps.await(WebPageFragment3.class);
        assertEquals(context.getString(R.string.app_url) + "web/14", shadowOf((WebView) menu.getView().findViewById(R.id.content_web)).getLastLoadedUrl());

        leaveAndReturn();
        WebPageFragment3 linked = steps.await(WebPageFragment3.class);
        // A new fragment instance shows the linked page; the menu fragment was not reused for it.
        assertNotSame(menu, linked);
        WebView page = linked.getView().findViewById(R.id.content_web);
        assertEquals(context.getString(R.string.app_url) + "web/I-01/t0k3n", shadowOf(page).getLastLoadedUrl());
        assertEquals("Bearer " + UserSession.getInstance().getHashedKey(), shadowOf(page).getLastAdditionalHttpHeaders().get("Authorization"));
        // Fetching the page checks that the server rendered the token given in the link.
        assertTrue(steps.finishLoad(page).contains("トークン: t0k3n"));

        // The link is used: leaving and coming back again opens no further page.
        int screens = app.controller.get().getSupportFragmentManager().getBackStackEntryCount();
        leaveAndReturn();
        assertSame(linked, app.currentScreen());
        assertEquals(screens, app.controller.get().getSupportFragmentManager().getBackStackEntryCount());
    }
}
