/*
 * Tests the miles screen and its draw, and provides helpers that the other miles tests reuse.
 * openMiles starts StandInServer without a theme, registers a user and launches the app. It then
 * calls earnPoints, which asks FavoriteManager for points so the app knows the user's miles, and
 * opens side menu item 5. press waits for a tagged dialog and clicks one of its buttons once that
 * button is enabled. draw chains the START, optional ANIME and END dialogs and reports whether END
 * showed a hit. The second test builds several dialogs before any of them shows and checks that
 * each keeps its own values.
 */
package jp.pridatia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;
import android.view.View;

import java.util.List;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.card.LotteryResponse;
import app.dialog.ChallengeResultDialog;
import app.dialog.MileAnimationDialogFragment;
import app.dialog.PointGetAnimationDialog;
import app.coupon.model.ApiResponse;
import app.list.MileFragment;
import app.list.TopicsFragment;
import app.listener.ShadowListener;
import app.managers.FavoriteManager;
import jp.co.kintetsudept.app.kintetsudept.R;
import standin.StandInServer;

/**
 * J10: side menu 5 → MileFragment for a user with 100 miles: total miles and miles to the next
 * station, the draw through its three dialogs (API-36 images, API-30 result) while 30 miles remain,
 * a miss and a hit, the history (API-37).
 */
@RunWith(RobolectricTestRunner.class)
public class MilesJobTest {
    private final AppDriver app = new AppDriver();

    @After
    public void stop() {
        app.stop();
    }

    /**
     * A registered user whose miles the app knows from an action's points reply (earnPoints), then
     * side menu 5.
     */
    static MileFragment openMiles(AppDriver app, String device, int pointType, int pageId) throws Exception {
        StandInServer.start();
        StandInServer.setEventTheme(false);
        AppDriver.registeredUser(device, "{\"favorite_store_ids\":[1]}");
        app.launch();
        assertTrue(app.settleUntil(() -> app.currentScreen() instanceof TopicsFragment, 15000));
        // earnPoints returns only once a positive points total has arrived, so the miles screen
        // opened next has miles to show.
        earnPoints(app, pointType, pageId);
        app.pickMenuItem(5);
        assertTrue(app.settleUntil(() -> app.currentScreen() instanceof MileFragment, 5000));
        return (MileFragment) app.currentScreen();
    }

    /** The app learns its miles from an action's points reply (API-18 of the given type and page). */
    static void earnPoints(AppDriver app, int pointType, int pageId) {
        // The listener's callbacks are left empty on purpose: the result is read afterwards from
        // FavoriteManager.getFavorites() instead.
        FavoriteManager.getInstance().fetchFavorites(app.controller.get(), pointType, pageId, 0, new ShadowListener() {
            @Override public void emit(ApiResponse response) { }
            @Override public void extend(LotteryResponse favorites) { }
            @Override public void invalidate() { }
        });
        // A reply that reports zero points makes this wait time out after 5000 ms.
        assertTrue(app.settleUntil(() -> FavoriteManager.getInstance().getFavorites().getPoints() > 0, 5000));
    }

    /** The digit an image of the screen shows (digit images follow the zero image). */
    static int digit(View screen, int id, int zero) {
        // This relies on each digit set having consecutive drawable ids after its zero image; the
        // zero drawable passed in picks the set, whether total miles, blue distance or points.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId() - zero;
    }

    /** Waits for the dialog, then presses its button once the entrance animation lets it. */
    static View press(AppDriver app, String tag, int button) {
        // The tag is used as the assertion message, so a timeout names the dialog that never
        // appeared.
        assertTrue(tag, app.settleUntil(() -> app.dialog(tag) != null && app.dialog(tag).getDialog() != null, 10000));
        // The decor view covers the dialog's whole window, so the button is found wherever it sits
        // in the layout.
        View dialog = app.dialog(tag).getDialog().getWindow().getDecorView();
        View b = dialog.findViewById(button);
        // The button stays disabled during the entrance animation, and a click made earlier would
        // do nothing.
        assertTrue(app.settleUntil(b::isEnabled, 3000));
        b.performClick();
        return dialog;
    }

    /** One draw from the START dialog; the animation is tapped or left to end by itself. Returns whether it hit. */
    static boolean draw(AppDriver app, boolean tapAnimation) {
        press(app, "START", R.id.dialog_button01);
        // When the animation is not tapped it ends by itself; the wait for END below covers both
        // cases.
        if (tapAnimation) press(app, "ANIME", R.id.AnimeImageView);
        assertTrue(app.settleUntil(() -> app.dialog("END") != null && app.dialog("END").getDialog() != null, 10000));
        View end = app.dialog("END").getDialog().getWindow().getDecorView();
        boolean hit = end.findViewById(R.id.okimageview).getVisibility() == View.VISIBLE;
        // Exactly one of the hit and miss images must be visible: this check fails if both show or
        // neither does.
        assertEquals(!hit, end.findViewById(R.id.ngImage).getVisibility() == View.VISIBLE);
        press(app, "END", R.id.dialog_button00);
        return hit;
    }

    @Test
    public void milesDrawsAndHistory() throws Exception {
        // pointType 1 with pageId -1 brings the registration's 100 miles.
        MileFragment mile = openMiles(app, "miles-user", 1, -1);  // the registration's 100 miles
        View screen = mile.getView();
        // 100 has no thousands digit, so that image is hidden rather than showing 0.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.image_mile_1000).getVisibility());
        assertEquals(1, digit(screen, R.id.image_mile_100, R.drawable.mile_total_num_0));
        assertEquals(0, digit(screen, R.id.image_mile_10, R.drawable.mile_total_num_0));
        assertEquals(0, digit(screen, R.id.image_mile_1, R.drawable.mile_total_num_0));
        // The 20 miles left to the next station are shown as tens 2 and ones 0.
        assertEquals(2, digit(screen, R.id.num10, R.drawable.akmile_num_blue_0));  // 20 to the next station
        assertEquals(0, digit(screen, R.id.num1, R.drawable.akmile_num_blue_0));

        // the stand-in's draws go miss, hit, miss; a draw is offered while 30 miles remain
        assertFalse(draw(app, true));
        assertTrue(draw(app, false));
        assertFalse(draw(app, true));
        // A fixed settle is used rather than a wait, because the expectation is that START never
        // appears again.
        app.settle(2000);
        assertEquals(null, app.dialog("START"));
        // Three draws at 30 miles each leave 100 - 90 = 10 miles, fewer than 30, so no further
        // draw is offered.
        assertEquals(10, FavoriteManager.getInstance().getFavorites().getAvailablePoints());

        screen.findViewById(R.id.lotteryHistory).performClick();
        assertTrue(app.settleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        AlertDialog history = ShadowAlertDialog.getLatestAlertDialog();
        List<String> texts = AppDriver.visibleTexts(history.getWindow().getDecorView());
        // Each of the three draws is listed at 30 miles, and the hit's prize text must appear
        // among the visible texts.
        assertEquals(3, texts.stream().filter("30"::equals).count());
        assertTrue(texts.contains("500円お買物券"));
    }

    /** Dialogs built one after another before the first shows: each shows its own result, station and points. */
    @Test
    public void dialogsBuiltTogetherKeepTheirOwnValues() {
        // A bare AppCompatActivity is enough for this test: no server and no app launch are
        // involved.
        FragmentManager fm = Robolectric.buildActivity(AppCompatActivity.class).setup().get().getSupportFragmentManager();
        String image = RuntimeEnvironment.getApplication().getString(R.string.app_url) + "none.png";
        // Both result dialogs get the same image address, so only the hit flag tells them apart.
        ChallengeResultDialog hit = ChallengeResultDialog.newInstance(image, true);
        ChallengeResultDialog miss = ChallengeResultDialog.newInstance(image, false);
        MileAnimationDialogFragment third = MileAnimationDialogFragment.newInstance();
        // The station index counts from zero: index 2 must show station_03_00, and the dialog left
        // at its default must show station_01_00.
        third.setStationIndex(2);
        MileAnimationDialogFragment first = MileAnimationDialogFragment.newInstance();
        PointGetAnimationDialog points150 = PointGetAnimationDialog.newInstance();
        points150.setPoints(150);
        PointGetAnimationDialog points50 = PointGetAnimationDialog.newInstance();
        points50.setPoints(50);
        // All six are shown before any settling, so their views are built only after every setter
        // has run, yet each must still show its own values.
        hit.show(fm, "HIT");
        miss.show(fm, "MISS");
        third.show(fm, "THIRD");
        first.show(fm, "FIRST");
        points150.show(fm, "P150");
        points50.show(fm, "P50");
        app.settle(500);

        assertEquals(View.VISIBLE, hit.getDialog().findViewById(R.id.okimageview).getVisibility());
        assertEquals(View.VISIBLE, miss.getDialog().findViewById(R.id.ngImage).getVisibility());
        assertEquals(R.drawable.station_03_00, station(third));
        assertEquals(R.drawable.station_01_00, station(first));
        // 150 shows hundreds 1, and 50 shows tens 5.
        assertEquals(1, digit(points150.getDialog().getWindow().getDecorView(), R.id.num100, R.drawable.point_get_num_0));
        assertEquals(5, digit(points50.getDialog().getWindow().getDecorView(), R.id.num10, R.drawable.point_get_num_0));
    }

    private static int station(MileAnimationDialogFragment dialog) {
        ImageView image = dialog.getDialog().findViewById(R.id.AnimeImageView);
        // The resource id that frame 0 was created from tells which station the animation starts
        // at.
        return shadowOf(((AnimationDrawable) image.getDrawable()).getFrame(0)).getCreatedFromResId();
    }
}
