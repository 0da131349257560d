/*
 * Tests the navigation pieces on a fresh FragmentActivity and its support FragmentManager.
 * FragmentNavigator pushes named back-stack entries, and popToTop is read back through the name of
 * the top entry. FragmentStack shows and dismisses dialog fragments by tag. CommandQueue holds
 * actions while paused, and flush then hands them to the main thread. Fragment transactions commit
 * asynchronously, so each check idles the main looper first.
 */
package app.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.dialog.ProgressDialog;
import app.fragment.FragmentStack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The screen stack, the dialog stack and the queue the shell's navigation rests on. */
@RunWith(RobolectricTestRunner.class)
public class NavigationRulesTest {
    /**
     * Field initialisers run per test instance, so each test gets its own activity and manager.
     */
    private final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    private final FragmentManager manager = activity.getSupportFragmentManager();

    private String top() {
        shadowOf(Looper.getMainLooper()).idle();
        // The main looper is idled first so that pending transactions are committed. Reading the
        // entry at count - 1 gives the top entry, and fails if the stack is empty.
        return manager.getBackStackEntryAt(manager.getBackStackEntryCount() - 1).getName();
    }

    @Test
    public void popToTopReturnsToTheTopicsBaseScreenElseToTheFirstScreen() {
        FragmentNavigator navigator = new FragmentNavigator(android.R.id.content, manager);
        for (String name : new String[] {"WEB_MENU_SCREEN", "COUPONS_TOP_SCREEN", "STORE_TOP_SCREEN"}) {
            navigator.addFragmentInternal(new Fragment(), true, false, name);
        }
        // All three adds must be committed before popToTop runs.
        shadowOf(Looper.getMainLooper()).idle();
        // With no TOPICS_TOP_BASE_SCREEN on the stack, popToTop pops back to the first entry and
        // leaves only it.
        navigator.popToTop();
        assertEquals("WEB_MENU_SCREEN", top());
        assertEquals(1, manager.getBackStackEntryCount());

        // Once TOPICS_TOP_BASE_SCREEN is on the stack, popToTop stops at it instead of at
        // WEB_MENU_SCREEN below it.
        for (String name : new String[] {"TOPICS_TOP_BASE_SCREEN", "MILE_TOP_SCREEN", "LINK_TOP_SCREEN"}) {
            navigator.addFragmentInternal(new Fragment(), true, false, name);
        }
        shadowOf(Looper.getMainLooper()).idle();
        navigator.popToTop();
        assertEquals("TOPICS_TOP_BASE_SCREEN", top());
    }

    @Test
    public void dialogsShowFullScreenAndPopAllDismissesEveryOne() {
        FragmentStack dialogs = new FragmentStack(manager);
        ProgressDialog progress = ProgressDialog.newInstance();
        // Each dialog is enqueued and then pushed under its tag; both are counted once the looper
        // has run.
        dialogs.enqueue(progress).pushPending("FIRST");
        dialogs.enqueue(new DialogFragment()).pushPending("SECOND");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, dialogs.size());
        int flags = progress.getDialog().getWindow().getAttributes().flags;
        // The flags are masked, so only the full-screen bit is tested and other window flags do
        // not matter.
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // popAll dismisses both dialogs: the count drops to zero and neither tag can be found any
        // longer.
        dialogs.popAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, dialogs.size());
        assertNull(manager.findFragmentByTag("FIRST"));
        assertNull(manager.findFragmentByTag("SECOND"));
    }

    @Test
    public void aQueueResumedOffTheMainThreadRunsItsActionsInOrderOnTheMainThread() throws Exception {
        CommandQueue queue = new CommandQueue();
        StringBuilder runs = new StringBuilder();
        // While the queue is paused, enqueued actions are held instead of run.
        queue.pause();
        for (String name : new String[] {"a", "b", "c"}) {
            queue.enqueue(new Action() {
                @Override
                public void execute(Bundle bundle) {
                    // An action appends its name only when it runs on the main looper and "?"
                    // otherwise, so "abc" shows both the order and the thread.
                    runs.append(Looper.myLooper() == Looper.getMainLooper() ? name : "?");
                }
            });
        }
        // flush is called from a worker thread to check that it hands the actions over instead of
        // running them there.
        Thread worker = new Thread(queue::flush);
        worker.start();
        worker.join(2000);
        // The join has a timeout, and the worker must have ended, so flush must not block while
        // waiting for the main thread.
        assertFalse(worker.isAlive());
        // The actions posted by flush run only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("abc", runs.toString());
    }
}
