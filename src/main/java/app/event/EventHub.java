/*
 * register must run before any other call, because every method reaches a module that register
 * stores. The error state of a load lives in the Reporter: onPageStarted clears it,
 * onReceivedError sets it for main-frame failures, and onPageFinished reads it when telling the
 * Navigator. attach and detach restart and stop lifecycle tracking as the hosting activity
 * changes.
 */
package app.event;

import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.web.connector.ActivityFinder;
import app.web.connector.ActivityTracker;
import app.web.connector.Connector;
import app.web.connector.Navigator;
import app.web.connector.Reporter;

/**
 * The WebViewClient of the app's web pages. The page (a PageEventListener) is told when a page
 * starts and when it finishes, and whether that load failed. An app link ("pridatia-app:...")
 * that the page follows is not loaded: the page gets it as a finished load, without error, and
 * acts on it. The modules handed to register do the parts: Navigator tells the page, Reporter
 * notes load failures, ActivityFinder knows the page's activity and ActivityTracker sends that
 * activity's lifecycle through the Connector.
 */
public class EventHub extends WebViewClient {

    public interface PageEventListener {
        void onPageStarted(WebView view, String url);

        void onPageFinished(WebView view, String url, boolean isError);
    }

    private Navigator navigator;
    private Reporter reporter;
    /**
     * Kept so that attach can restart the tracker with the same connector.
     */
    private Connector connector;
    private ActivityTracker tracker;
    private ActivityFinder finder;

    public void register(Navigator navigator, Reporter reporter, Connector connector,
                         ActivityTracker tracker, ActivityFinder finder) {
        this.navigator = navigator;
        this.reporter = reporter;
        this.connector = connector;
        this.tracker = tracker;
        this.finder = finder;
        // Tracking starts here, with whatever activity finder holds at that moment.
        tracker.start(finder, connector);
    }

    public void registerListener(PageEventListener listener) {
        // Goes through the navigator, so calling this before register throws NullPointerException.
        navigator.setListener(listener);
    }

    /** The page is now shown in activity (e.g. after the activity was recreated). */
    public void attach(Activity activity) {
        finder.set(activity);
        // Restarting with the same connector makes the tracker follow the newly attached activity.
        tracker.start(finder, connector);
    }

    /** Stops sending the activity's lifecycle to the page. */
    public void detach() {
        tracker.stop();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (!url.startsWith("pridatia-app")) return false;
        navigator.finished(view, url, false);
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Cleared before the page is told, so an error from the previous load cannot mark this
        // load as failed.
        reporter.reset();
        navigator.started(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        navigator.finished(view, url, reporter.failed());
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Errors of subresources, such as images, are ignored; only a failure of the main document
        // marks the load as failed.
        if (request.isForMainFrame()) reporter.fail();
    }
}
