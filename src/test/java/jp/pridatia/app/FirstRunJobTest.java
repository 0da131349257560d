/*
 * Walks a first run from the how-to page, through the survey page, to registration and the points
 * animation. The test grants a push token before start and follows app-scheme links as if the page
 * had sent them. It first checks that a survey without favourite stores is not sent, then submits
 * a full one and checks the stored user id, the push id and the session key. animation() finds the
 * point dialog by its "ANIME" tag, and digit() turns the resource id of a digit image into the
 * number it shows.
 */
package jp.pridatia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import app.dialog.PointGetAnimationDialog;
import app.list.TopicsFragment;
import app.managers.UserSession;
import app.web.HowToUseFragment;
import app.web.SubWebViewFragment;

import jp.co.kintetsudept.app.kintetsudept.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J3: how-to page, survey page, registration, points animation, topics. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunJobTest {
    private final AppDriver app = new AppDriver();

    @After
    public void stop() {
        app.stop();
    }

    /**
     * The web view is looked up on every call rather than kept, because following a link replaces
     * the current screen and its view.
     */
    private WebView page() {
        return app.currentScreen().getView().findViewById(R.id.content_web);
    }

    @Test
    public void surveyRegistersTheUserAndShowsThePointsEarned() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("PridatiaPreference", 0);
        // The token is granted before start so that registration can pick it up; it is read back
        // below as PREF_PUSH_ID.
        AppDriver.grantPushToken("push-token-1");
        app.start();
        assertTrue(app.settleUntil(() -> app.currentScreen() instanceof HowToUseFragment, 15000));
        AppDriver.finishLoad(page());
        // action=1 leads from the how-to page to the survey, which must load app_url + "web/02"
        // and send the version header "1.1".
        AppDriver.followLink(page(), "pridatia-app://?action=1");
        assertTrue(app.settleUntil(() -> app.currentScreen() instanceof SubWebViewFragment, 5000));
        assertEquals(context.getString(R.string.app_url) + "web/02", shadowOf(page()).getLastLoadedUrl());
        assertEquals("1.1", shadowOf(page()).getLastAdditionalHttpHeaders().get("X-Pridatia-Version"));
        AppDriver.finishLoad(page());

        // Without a favourite store the form is not sent.
        AppDriver.followLink(page(), "pridatia-app://?action=12&birth_year=1990&birth_month=4&gender=female");
        // A fixed settle is used instead of a wait, because nothing is meant to happen; the user
        // id must then still be empty.
        app.settle(1000);
        assertEquals("", prefs.getString("PREF_USER_ID", ""));

        AppDriver.followLink(page(), "pridatia-app://?action=12&favorite_store_ids=1&favorite_store_ids=3"
                + "&birth_year=1990&birth_month=4&gender=female");
        // animation() is null until the dialog is attached, so the null check has to come first
        // for getDialog to be called safely.
        assertTrue(app.settleUntil(() -> animation() != null && animation().getDialog().isShowing(), 10000));
        assertFalse(prefs.getString("PREF_USER_ID", "").isEmpty());
        assertEquals("push-token-1", prefs.getString("PREF_PUSH_ID", ""));
        assertFalse(UserSession.getInstance().getHashedKey().isEmpty());
        // Registration (100) and favourite stores (50): the frames run, then the digits show.
        View digits = animation().getDialog().findViewById(R.id.numLayout);
        AnimationDrawable frames = (AnimationDrawable) animation().getDialog().findViewById(R.id.AnimeImageView).getBackground();
        // Both conditions must hold within 1500 ms: the digits are visible and the current frame
        // is the last one, at index getNumberOfFrames() - 1.
        assertTrue(app.settleUntil(() -> digits.getVisibility() == View.VISIBLE
                && frames.getCurrent() == frames.getFrame(frames.getNumberOfFrames() - 1), 1500));
        // 100 + 50 = 150, read as hundreds 1, tens 5 and ones 0 and joined into a string so that
        // one comparison checks all three digits.
        assertEquals("150", "" + digit(R.id.num100) + digit(R.id.num10) + digit(R.id.num1));

        // The dialog removes itself, so animation() returning null together with the topics screen
        // shows the run has finished.
        assertTrue(app.settleUntil(() -> app.currentScreen() instanceof TopicsFragment && animation() == null, 5000));
    }

    private int digit(int id) {
        ImageView image = animation().getDialog().findViewById(id);
        // This relies on the digit drawables having consecutive ids starting at point_get_num_0;
        // for example, an image created from point_get_num_5 gives 5.
        return shadowOf(image.getDrawable()).getCreatedFromResId() - R.drawable.point_get_num_0;
    }

    private DialogFragment animation() {
        // Returns null while no fragment holds the tag; the cast fails if the fragment under the
        // tag is not a PointGetAnimationDialog.
        return (PointGetAnimationDialog) app.controller.get().getSupportFragmentManager().findFragmentByTag("ANIME");
    }
}
