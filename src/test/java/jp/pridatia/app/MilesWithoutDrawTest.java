/*
 * Reuses MilesJobTest's openMiles with point type 3 and page 101, which gives the user 1 mile. The
 * test checks the miles shown, that no draw is offered, that the Q&A dialog opens and closes, and
 * that the history reports no entries.
 */
package jp.pridatia.app;

import static jp.pridatia.app.MilesJobTest.digit;
import static jp.pridatia.app.MilesJobTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.kintetsudept.app.kintetsudept.R;

/**
 * J10 for a user with fewer than 30 miles (1, from reading a topic): the miles are shown, no draw
 * is offered, the Q&A dialog opens and closes, the history says there is none.
 */
@RunWith(RobolectricTestRunner.class)
public class MilesWithoutDrawTest {
    private final AppDriver app = new AppDriver();

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void noDrawQaAndEmptyHistory() throws Exception {
        View screen = MilesJobTest.openMiles(app, "miles-few-user", 3, 101).getView();
        // A total of 1 has no tens digit, so the tens image is hidden.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.image_mile_10).getVisibility());
        assertEquals(1, digit(screen, R.id.image_mile_1, R.drawable.mile_total_num_0));
        // The 29 miles left to the next station split into tens 2 and ones 9.
        assertEquals(2, digit(screen, R.id.num10, R.drawable.akmile_num_blue_0));  // 29 to the next station
        assertEquals(9, digit(screen, R.id.num1, R.drawable.akmile_num_blue_0));
        // Waiting first makes the null check meaningful: START would have had time to appear.
        app.settle(2000);
        assertNull(app.dialog("START"));

        screen.findViewById(R.id.mileA).performClick();
        // press closes the MILE dialog with dialog_button00 but returns its decor view, so the Q&A
        // text can still be read from it.
        View qa = press(app, "MILE", R.id.dialog_button00);
        assertTrue(AppDriver.visibleTexts(qa).contains(app.controller.get().getString(R.string.mile_app_qa)));
        // The dialog must also be removed from the fragment manager, not only closed.
        assertTrue(app.settleUntil(() -> app.dialog("MILE") == null, 3000));

        screen.findViewById(R.id.lotteryHistory).performClick();
        assertTrue(app.settleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        AlertDialog history = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(AppDriver.visibleTexts(history.getWindow().getDecorView()).contains("抽選履歴がありません。"));
    }
}
