/*
 * Checks the passcode lock and its reset through the app. ClickHandler is used directly against
 * the application context, both to seed a stored passcode before start and to read the passcode
 * and lock state between UI steps. A server failure for API-32 is forced with failNext, so both
 * the failed and the successful reset path run in one test. At the end, a passcode error gate is
 * pushed straight onto the router to check how it handles an activity pause and resume.
 */
package app.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.handler.ClickHandler;
import app.web.SlidingMenuFragment;
import jp.co.kintetsudept.app.kintetsudept.R;
import jp.pridatia.app.AppSteps;
import standin.StandInServer;

/**
 * The passcode rules the cards rest on, through the app: five wrong entries lock (here on the
 * auto-lock screen), the lock closes the cards and shows the locked screen, and the forgotten
 * passcode reset (API-32) keeps the passcode when the server fails and ends the lock when it answers;
 * a gate told to skip its pass (popbackpass) still pauses and resumes.
 */
@RunWith(RobolectricTestRunner.class)
public class PasscodeRulesTest {
    private final AppSteps user = new AppSteps();

    @After
    public void stop() {
        user.app.stop();
    }

    @Test
    public void lockAtTheLimitThenReset() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The passcode is stored before the app starts, so the cards gate asks for it
        // (PasscodeFragment2) instead of asking to set one.
        ClickHandler store = new ClickHandler();
        store.savePasscode(context, "1234");
        user.startRegistered("member-locked", "web/05/add/2");
        user.await(TopicsFragment.class);
        user.click(R.id.cards);
        user.await(PasscodeFragment2.class);
        user.pin("1234");
        user.await(CardsFragment.class);

        user.menu(10);
        user.await(MenuFragment.class);
        user.tapRow(2);
        user.await(PasscodeAutoFragment.class);
        user.click(R.id.OKbutton);
        // Four wrong entries leave the passcode unlocked, and the fifth locks it, so the limit is
        // five.
        for (int i = 0; i < 4; i++) user.pin("9999");
        assertFalse(store.isLocked(context));
        user.pin("9999");
        assertTrue(store.isLocked(context));
        // The lock message comes up as an alert, and its text is compared with the locked string.
        assertEquals(context.getString(R.string.passcode_input_locked), user.alertOk());
        user.await(MenuFragment.class);
        user.click(R.id.cards);
        // While locked, the cards button shows the same alert instead of opening the cards, and
        // back then leads to the error screen.
        assertEquals(context.getString(R.string.passcode_input_locked), user.alertOk());
        user.app.controller.get().onBackPressed();
        user.await(PasscodeErrorFragment.class);

        user.click(R.id.moveText);
        user.await(PasscodeResetFragment.class);
        // The next API-32 call answers 500, so this reset attempt shows the error alert and keeps
        // both the passcode and the lock.
        StandInServer.failNext("API-32", 500, "error");
        user.click(R.id.forgot);
        user.dialog("PASSCODE", R.id.dialog_button01);
        assertEquals(context.getString(R.string.err_code_400_500), user.alertOk());
        assertTrue(store.hasPasscode(context) && store.isLocked(context));
        // The second attempt succeeds: the passcode and the lock are both cleared, and the app
        // asks for a new passcode.
        user.click(R.id.forgot);
        user.dialog("PASSCODE", R.id.dialog_button01);
        user.await(PasscodeSetFragment.class);
        assertFalse(store.hasPasscode(context) || store.isLocked(context));
        user.pin("2468");
        user.dialog("PASSCODE", R.id.dialog_button01);
        user.await(PasscodeResetFragment.class);
        user.click(R.id.cards);
        user.await(CardsFragment.class);

        // a gate told to skip its pass (popbackpass) still pauses and resumes
        PasscodeErrorFragment2 gate = new PasscodeErrorFragment2();
        Bundle args = new Bundle();
        args.putBoolean("popbackpass", true);
        gate.setArguments(args);
        ((SlidingMenuFragment) user.screen()).getRouter().addFragmentInternal(gate, true, false, "PASSCODE_SCREEN");
        user.await(PasscodeErrorFragment2.class);
        // After a pause and resume, the gate must still be the current screen and must be resumed.
        user.app.controller.pause().resume();
        user.app.settle(300);
        assertTrue(user.screen() == gate && gate.isResumed());
    }
}
