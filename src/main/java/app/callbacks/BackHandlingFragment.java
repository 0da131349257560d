/*
 * Has a single abstract method, so implementers may be lambdas as well as fragments.
 */
package app.callbacks;

/**
 * A screen that wants the Back key first. MainActivity asks the current fragment; true means the
 * fragment consumed Back and the activity does nothing more.
 */
public interface BackHandlingFragment {
    boolean handleBackPress();
}
