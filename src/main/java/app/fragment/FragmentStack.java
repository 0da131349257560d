/*
 * Keeps an ordered stack of shown DialogFragments and a first-in, first-out list of fragments
 * waiting to be shown. Every push and pop is wrapped in an Action and handed to a CommandQueue. A
 * caller first adds a fragment with enqueue and then calls pushPending with a tag. The Action that
 * pushPending queues takes the oldest pending fragment, shows it through the FragmentManager and
 * puts it on the stack. Pop actions tell the listener, then dismiss and remove stack entries.
 * pushPending, popTop and popTo also tell a CardsDeleteTopFragment whether it is now the top, and
 * pause and resume forward to the queue.
 */
package app.fragment;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.navigation.Action;
import app.navigation.CommandQueue;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FragmentStack{

    /**
     * Held weakly, so this object alone does not keep the manager from being garbage collected;
     * get() is read each time a fragment is looked up or shown.
     */
    private WeakReference<FragmentManager> hostRef;
    /**
     * Fragments waiting for pushPending; index 0 is taken first, so they leave in the order they
     * were added.
     */
    private ArrayList<DialogFragment> pendingFragments;

    /**
     * Fragments currently shown, with the bottom at index 0 and the top at the last index.
     */
    private ArrayList<DialogFragment> stack;
    private CommandQueue queue;
    /**
     * Read only through isIdle, which gates both enqueue and the pushPending action.
     */
    private boolean transitioning;

    /**
     * onEnter fires just before a fragment is shown and onExit just before it is dismissed.
     */
    public interface Listener {
        void onEnter(DialogFragment fragment);
        void onExit(DialogFragment fragment);
    }
    private Listener listener;

    public FragmentStack(FragmentManager host) {
        this.hostRef = new WeakReference<>(host);
        this.stack = new ArrayList<DialogFragment>();
        this.queue = new CommandQueue();
        this.pendingFragments = new ArrayList<DialogFragment>();
        this.transitioning = false;
    }

    /**
     * True when no transition is flagged, and also when the stack is empty even if one is.
     */
    private boolean isIdle() {
        return !transitioning || stack.size() == 0;
    }

    /**
     * Set only while a pushPending action runs, and reset to null at its end.
     */
    private DialogFragment currentFragment;
    /**
     * Only a CardsDeleteTopFragment is told its top state; other fragment types are left alone.
     */
    private void updateVisibility(DialogFragment fragment, boolean onTop){
        if(fragment instanceof CardsDeleteTopFragment)
            ((CardsDeleteTopFragment)fragment).setOnTop(onTop);
    }

    /**
     * Compares by reference against the pending list only, not the shown stack, and keeps scanning
     * to the end after a match.
     */
    public boolean contains(DialogFragment checkFragment) {
        boolean result = false;
        for (int i = 0; i < pendingFragments.size(); i++)
            result = pendingFragments.get(i) == checkFragment ? true : result;

        return result;
    }

    public void pause() {
        queue.pause();
    }

    /**
     * The removal happens when the queue runs the Action, not during this call; an empty stack
     * makes it do nothing.
     */
    public final void popTop() {
        queue.enqueue(
                new Action() {
                    @Override public void execute(Bundle bundle) {
                        if(stack.size() <= 0) return;

                        int i = stack.size() - 1;
                        // onExit runs before dismiss() and removal, while the fragment is still the top
                        // entry.
                        if(listener != null) listener.onExit(stack.get(i));
                        stack.get(i).dismiss();
                        stack.remove(i);
                        // An exception while marking the new top is swallowed, so the pop itself
                        // still stands.
                        try {
                            if (stack.size() > 0) updateVisibility(stack.get(stack.size() - 1), true);
                        }catch (Exception e){ }
                    }
                });
    }

    /**
     * With stack [A, B, C] and pageCode matching B, B is dismissed and the stack becomes [A, C],
     * so C stays on top and is marked so again.
     */
    public final void popTo(final String pageCode){
        this.queue.enqueue(
                new Action() {
                    @Override public void execute(Bundle bundle) {
                        if(stack.size() <= 0) return;

                        // The tag lookup in the manager comes first, then a match on getTag() in the
                        // stack. Only the matched fragment is removed, not the ones above it.
                        Fragment targetFragment = hostRef.get().findFragmentByTag(pageCode);
                        if(targetFragment == null) {
                            //なければ直列の検索
                            for (int j = 0; j < stack.size(); j++) {
                                if (pageCode.equals(stack.get(j).getTag())) {
                                    targetFragment = stack.get(j);
                                    break;
                                }
                            }
                            if(targetFragment == null) return;
                        }

                        // Matches by reference, so a fragment the manager found by tag that is not
                        // in this stack is left untouched.
                        for(int i=0; i<stack.size(); i++)
                            if(stack.get(i) == targetFragment){
                                if(listener != null) listener.onExit(stack.get(i));
                                stack.get(i).dismiss();
                                stack.remove(i);
                                break;
                            }
                        if(stack.size() > 0) updateVisibility(stack.get(stack.size()-1), true);
                    }
                });
    }

    /**
     * Dismisses from the top down, calling onExit before each; no visibility update follows
     * because the stack ends empty.
     */
    public final void popAll() {
        queue.enqueue(
                new Action() {
                    @Override public void execute(Bundle bundle) {
                        while(stack.size() > 0) {
                            DialogFragment top = stack.get(stack.size() - 1);
                            if (listener != null) listener.onExit(top);
                            top.dismiss();
                            stack.remove(top);
                        }
                    }
                });
    }

    /**
     * If the pending list is empty or the stack is not idle when the Action runs, nothing is shown
     * and every fragment stays pending.
     */
    public final void pushPending(final String tag){
        this.queue.enqueue(
                new Action() {
                    @Override public void execute(Bundle bundle) {
                        if(pendingFragments.size() <= 0) return;

                        if(isIdle()) {
                            currentFragment = pendingFragments.get(0);
                            pendingFragments.remove(0);

                            // The old top is marked as not on top before the new fragment is
                            // marked as on top.
                            if (stack.size() > 0) updateVisibility(stack.get(stack.size() - 1), false);
                            if(currentFragment instanceof CardsDeleteTopFragment)
                            ((CardsDeleteTopFragment)currentFragment).setOnTop(true);
                            if (listener != null) listener.onEnter(currentFragment);
                            // The fragment joins the stack only if show succeeds. On failure it has
                            // already left pending and onEnter has already fired.
                            try{
                                currentFragment.show(hostRef.get(), tag);
                                stack.add(currentFragment);
                            }catch (Exception e){}
                            currentFragment = null;
                        }
                    }
                });
    }

    /**
     * Adds only a non-null fragment that is not already pending, and only while idle; it shows
     * nothing by itself and returns this so calls can be chained.
     */
    public final FragmentStack enqueue(DialogFragment fragmentToPush) {
        if(fragmentToPush != null && contains(fragmentToPush) == false && isIdle())
            pendingFragments.add(fragmentToPush);

        return this;
    }

    public void resume() { queue.flush(); }
    public int size() { return stack==null ? 0 : stack.size(); }
}
