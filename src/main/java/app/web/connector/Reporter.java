/*
 * A failure flag: fail() sets it, reset() clears it before the next load, and failed() reads it.
 */
package app.web.connector;

/**
 * Notes whether the page being loaded failed to load.
 */
public class Reporter {
    private boolean failed;

    public void reset() {
        failed = false;
    }

    public void fail() {
        failed = true;
    }

    public boolean failed() {
        return failed;
    }
}
