/*
 * Its one void method lets a lambda implement it.
 */
package app.callbacks;

/**
 * A screen told of every key and touch that MainActivity dispatches while it is shown.
 */
public interface TouchAwareFragment {
    void onUserInteraction();
}
