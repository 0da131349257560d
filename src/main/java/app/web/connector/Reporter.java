package app.web.connector;

/**
 * Notes whether the page being loaded failed to load (an app link, "pridatia-app:", fails too:
 * a web view cannot load it, and the page reads the link from the failed load).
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
