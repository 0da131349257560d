/*
 * Walks the J7 passcode journey through AppSteps, where each await blocks until that screen is
 * current so the next pin or click lands on it. The passcode is set to 1234 at the cards gate. In
 * the menu it is then changed to 2468, after a wrong current entry is refused. Auto-lock is turned
 * on and checked by stopping and restarting the activity. Finally auto-lock is turned off, and the
 * same restart leads straight back to the cards.
 */
package app.list;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.kintetsudept.app.kintetsudept.R;
import jp.pridatia.app.AppSteps;

/**
 * J7: the passcode of a user with a card: set at the cards gate, changed and auto-lock turned on in
 * the settings, asked again after the app was left and checked, auto-lock turned off.
 */
@RunWith(RobolectricTestRunner.class)
public class PasscodeJobTest {
    private final AppSteps user = new AppSteps();

    @After
    public void stop() {
        // The driver behind AppSteps is reached through user.app and stopped after each test.
        user.app.stop();
    }

    @Test
    public void setChangeAutoLockAndCheck() throws Exception {
        user.startRegistered("member-passcode", "web/05/add/1");
        user.await(TopicsFragment.class);
        user.click(R.id.cards);
        user.await(PasscodeSetFragment.class);
        user.pin("1234");
        user.dialog("PASSCODE", R.id.dialog_button01);
        user.await(CardsFragment.class);

        // This opens the menu screen that holds the passcode rows.
        user.menu(10);
        user.await(MenuFragment.class);
        user.tapRow(1);
        user.await(PasscodeSetFragment.class);
        // A wrong current passcode is refused: the screen keeps asking for the current one before
        // it accepts 1234.
        user.pin("1243");
        assertTrue(user.texts().contains("現在のパスコードを入力してください"));
        user.pin("1234");
        assertTrue(user.texts().contains("新しいパスコード（4桁）を入力してください"));
        user.pin("2468");
        user.dialog("PASSCODE", R.id.dialog_button01);
        user.await(MenuFragment.class);

        user.tapRow(2);
        user.await(PasscodeAutoFragment.class);
        user.click(R.id.OKbutton);
        user.await(PasscodeFragment.class);
        user.pin("2468");
        user.await(MenuFragment.class);
        user.click(R.id.cards);
        user.await(CardsFragment.class);
        // Pausing and stopping, then starting and resuming the activity, works like leaving the
        // app and coming back; with auto-lock on, the PasscodeFragment2 gate must appear.
        user.app.controller.pause().stop();
        user.app.controller.start().resume();
        user.await(PasscodeFragment2.class);
        user.pin("2468");
        user.await(CardsFragment.class);

        user.menu(10);
        user.await(MenuFragment.class);
        user.tapRow(2);
        user.await(PasscodeAutoFragment.class);
        user.click(R.id.NGbutton);
        // Turning auto-lock off asks for confirmation in a dialog tagged CONNECTION_AUTO.
        user.dialog("CONNECTION_AUTO", R.id.dialog_button01);
        user.click(R.id.cards);
        user.await(CardsFragment.class);
        user.app.controller.pause().stop();
        user.app.controller.start().resume();
        // After the same restart with auto-lock off, the cards screen must still be current once
        // the app has settled.
        user.app.settle(2000);
        assertTrue(user.screen() instanceof CardsFragment);
    }
}
