/*
 * Drives fragment screens in one container of a FragmentManager held only weakly. The add methods
 * wrap a replace transaction in an Action and hand it to a CommandQueue, so while pauseQueue is in
 * effect they wait, and resumeQueue runs them in order. The pop methods and removeFragment act on
 * the manager at once. Fragments are tagged with their class name, while back-stack entry names
 * are what hasScreen, popToScreen, popToTop and the passcode methods match.
 */
package app.navigation;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.lang.ref.WeakReference;

public class FragmentNavigator {
    /**
     * Held as enter, exit, popEnter, popExit and shared by all instances; every constructor call
     * replaces it with zeros, so setAnimations has to follow the last navigator created.
     */
    private static int[] animations;
    /**
     * Once the manager is collected get() returns null; the commit and pop methods check for that
     * and return without acting.
     */
    private WeakReference<FragmentManager> activityRef;
    private int containerId;
    private CommandQueue queue;

    public FragmentNavigator(int containerId, FragmentManager fragmentManager) {
        this.containerId = containerId;
        this.activityRef = new WeakReference<>(fragmentManager);
        this.queue = new CommandQueue();
        animations = new int[4];
    }

    /**
     * Replaces whatever is in the container; backStackName becomes the entry name that hasScreen
     * and popToScreen compare against, and hasScreen skips null names.
     */
    private void commitFragment(Fragment fragment, boolean addToBackStack, boolean animate, String backStackName) {
        if (this.activityRef.get() == null) {
            return;
        }
        FragmentTransaction transaction = this.activityRef.get().beginTransaction();
        if (animate) {
            // animations order is enter, exit, popEnter, popExit, as setAnimations stores them.
            transaction.setCustomAnimations(animations[0], animations[1], animations[2], animations[3]);
        }
        transaction.setReorderingAllowed(false);
        // The class-name tag means findFragment and removeFragment match any fragment of the same
        // class, not this exact instance.
        transaction.replace(this.containerId, fragment, fragment.getClass().getName());
        if (addToBackStack) {
            transaction.addToBackStack(backStackName);
        }
        transaction.commit();
    }

    private void commitFragmentSwapped(Fragment fragment, boolean addToBackStack) {
        if (this.activityRef.get() == null) {
            return;
        }
        FragmentTransaction transaction = this.activityRef.get().beginTransaction();
        // Swaps the pairs: the pop animations play on this forward replace and the enter and exit
        // ones on its later pop; the back-stack entry is unnamed.
        transaction.setCustomAnimations(animations[2], animations[3], animations[0], animations[1]);
        transaction.setReorderingAllowed(false);
        transaction.replace(this.containerId, fragment, fragment.getClass().getName());
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    public void removeFragment(Fragment fragment) {
        Fragment existing = this.activityRef.get().findFragmentByTag(fragment.getClass().getName());
        if (existing != null) {
            this.activityRef.get().beginTransaction().remove(existing).commit();
        }
    }

    public Fragment findFragment(Fragment fragment) {
        return this.activityRef.get().findFragmentByTag(fragment.getClass().getName());
    }

    public boolean hasScreen(String screen) {
        // True when any back-stack entry's getName() equals screen; null names never match.
        int count = this.activityRef.get().getBackStackEntryCount();
        boolean found = false;
        for (int i = 0; i < count; i++) {
            String name = this.activityRef.get().getBackStackEntryAt(i).getName();
            if (name != null && name.equals(screen)) {
                found = true;
                break;
            }
        }
        return found;
    }

    public void pauseQueue() {
        this.queue.pause();
    }

    /**
     * Unlike the add methods, the pops bypass the queue and happen even while it is paused.
     */
    public void popBack() {
        if (this.activityRef.get() == null) {
            return;
        }
        this.activityRef.get().popBackStack();
    }

    public void popToScreen(String screen) {
        if (this.activityRef.get() == null) {
            return;
        }
        // POP_BACK_STACK_INCLUSIVE removes the named entry as well as everything above it.
        this.activityRef.get().popBackStack(screen, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public void popAll() {
        if (this.activityRef.get() == null) {
            return;
        }
        // count is read once, giving one popBackStack call per entry present at the start.
        int count = this.activityRef.get().getBackStackEntryCount();
        for (int i = 0; i < count; i++) {
            this.activityRef.get().popBackStack();
        }
    }

    public void popToTop() {
        if (this.activityRef.get() == null) {
            return;
        }
        // The topics base screen is the top while the stack holds it; else the first screen is.
        if (hasScreen("TOPICS_TOP_BASE_SCREEN")) {
            // Flag 0 keeps the named entry and pops what lies above it: [A,
            // TOPICS_TOP_BASE_SCREEN, B, C] leaves [A, TOPICS_TOP_BASE_SCREEN].
            this.activityRef.get().popBackStack("TOPICS_TOP_BASE_SCREEN", 0);
        } else if (this.activityRef.get().getBackStackEntryCount() > 1) {
            // Pops by the first entry's id while keeping it, so [A, B, C] leaves [A]; with one
            // entry or none there is nothing above to pop.
            this.activityRef.get().popBackStack(this.activityRef.get().getBackStackEntryAt(0).getId(), 0);
        }
    }

    public void requirePasscode(Fragment fragment) {
        if (this.activityRef.get() == null) {
            return;
        }
        // Acts only when a PASSCODE_SCREEN entry exists, and calls popBackStack at most once.
        int count = this.activityRef.get().getBackStackEntryCount();
        for (int i = 0; i < count; i++) {
            String name = this.activityRef.get().getBackStackEntryAt(i).getName();
            if (name != null && !name.equals("TOPICS_TOP_BASE_SCREEN") && name.equals("PASSCODE_SCREEN")) {
                // The inclusive pop drops the passcode entry and every entry above it.
                this.activityRef.get().popBackStack("PASSCODE_SCREEN", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                return;
            }
        }
    }

    public void requirePasscodeResume(Fragment fragment) {
        if (this.activityRef.get() == null) {
            return;
        }
        // Acts only when a PASSCODE_RESUME_SCREEN entry exists, and calls popBackStack at most once.
        int count = this.activityRef.get().getBackStackEntryCount();
        for (int i = 0; i < count; i++) {
            String name = this.activityRef.get().getBackStackEntryAt(i).getName();
            if (name != null && !name.equals("TOPICS_TOP_BASE_SCREEN") && name.equals("PASSCODE_RESUME_SCREEN")) {
                this.activityRef.get().popBackStack("PASSCODE_RESUME_SCREEN", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                return;
            }
        }
    }

    public void resumeQueue() {
        // flush does nothing unless the queue was paused; otherwise it releases one run per stored
        // action, oldest first.
        this.queue.flush();
    }

    /**
     * Affects every navigator, because animations is static; values are animation resource ids.
     */
    public void setAnimations(int enter, int exit, int popEnter, int popExit) {
        animations[0] = enter;
        animations[1] = exit;
        animations[2] = popEnter;
        animations[3] = popExit;
    }

    public void addFragment(Fragment fragment) {
        // Defaults to adding to the back stack, animating, and leaving the entry unnamed, via
        // addFragmentWithOptions and addFragmentInternal.
        addFragmentAnimated(fragment, true);
    }

    public void addFragmentAnimated(Fragment fragment, boolean addToBackStack) {
        addFragmentWithOptions(fragment, addToBackStack, true);
    }

    public void addFragmentWithOptions(Fragment fragment, boolean addToBackStack, boolean animate) {
        addFragmentInternal(fragment, addToBackStack, animate, null);
    }

    public void addFragmentInternal(final Fragment fragment, final boolean addToBackStack, final boolean animate, final String backStackName) {
        // When the queue is not paused the action runs at once on the main thread or is posted to
        // it from other threads; when paused it waits for resumeQueue.
        this.queue.enqueue(new Action() {
            @Override
            public void execute(Bundle bundle) {
                // Exceptions are swallowed because CommandQueue removes an action only after
                // execute returns, so a throw would leave it at the head of the queue.
                try {
                    FragmentNavigator.this.commitFragment(fragment, addToBackStack, animate, backStackName);
                } catch (Exception e) {
                }
            }
        });
    }

    public void addFragmentDeferred(final Fragment fragment, final boolean addToBackStack) {
        this.queue.enqueue(new Action() {
            @Override
            public void execute(Bundle bundle) {
                try {
                    FragmentNavigator.this.commitFragmentSwapped(fragment, addToBackStack);
                } catch (Exception e) {
                }
            }
        });
    }
}
