/*
 * Relays page starts and finishes, with the error flag, to a single listener; while no listener is
 * set, both calls do nothing.
 */
package app.web.connector;

import android.webkit.WebView;

import app.event.EventHub;

/**
 * Tells the page listener (EventHub.registerListener) where its web view has got to.
 */
public class Navigator {
    private EventHub.PageEventListener listener;

    public void setListener(EventHub.PageEventListener listener) {
        this.listener = listener;
    }

    public void started(WebView view, String url) {
        if (listener != null) listener.onPageStarted(view, url);
    }

    public void finished(WebView view, String url, boolean isError) {
        if (listener != null) listener.onPageFinished(view, url, isError);
    }
}
