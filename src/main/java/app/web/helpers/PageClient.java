/*
 * A WebViewClient that passes URL overrides, page starts, page finishes and request errors
 * straight to one EventHub, which decides the outcome of each.
 */
package app.web.helpers;

import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.event.EventHub;

/**
 * The WebViewClient a page sets once its first page has loaded, to act on app links itself. The
 * page's EventHub still gets every page start, finish and load error, and the links that the page
 * hands on with super.shouldOverrideUrlLoading.
 */
public class PageClient extends WebViewClient {
    private final EventHub hub;

    public PageClient(EventHub hub) {
        this.hub = hub;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return hub.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        hub.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        hub.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only this overload, which takes a WebResourceRequest and a WebResourceError, is
        // forwarded; the other error callbacks keep WebViewClient's behaviour.
        hub.onReceivedError(view, request, error);
    }
}
