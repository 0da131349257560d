/*
 * Connects an activity to an EventHub. The constructor registers five connector components with
 * the hub, keeping the Connector in a field as well. Connector messages reach a ViewCallback only
 * after setHandler, because that call installs the connector's listener. The class also classifies
 * page codes against ScreenIds lists and an ExclusionFilter, and forwards analytics events. init
 * attaches the hub to an activity, and release detaches it.
 */
package app.web.helpers;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import analytics.AnalyticsLogger;
import app.event.EventHub;
import app.screen.ScreenIds;
import callback.ViewCallback;
import app.util.ExclusionFilter;
import app.web.connector.ActivityFinder;
import app.web.connector.ActivityTracker;
import app.web.connector.Connector;
import app.web.connector.Navigator;
import app.web.connector.Reporter;
import app.web.message.MessageListener;

public class WebViewBridge {
    private EventHub manager;
    private Connector connector;
    private ViewCallback handler;
    private ExclusionFilter exclusionFilter;

    public WebViewBridge(Activity activity, WebView webView) {
        manager = new EventHub();
        connector = new Connector(activity);
        manager.register(
            new Navigator(),
            new Reporter(),
            connector,
            new ActivityTracker(activity),
            new ActivityFinder(activity)
        );
        exclusionFilter = new ExclusionFilter();
    }

    private void dispatchMessage(int type, Bundle data) {
        // Only message types 2 and 6 reach the handler; any other type is ignored.
        switch (type) {
            case 2:
                handler.onActivityStarted(data);
                break;
            case 6:
                handler.onActivityStateSaved(data);
                break;
        }
    }

    private void subscribeEvents() {
        connector.setListener(new MessageListener() {
            @Override
            public void onMessage(int what, Bundle data) {
                dispatchMessage(what, data);
            }
        });
    }

    // Method to get the EventHub
    public EventHub getManager() {
        return manager;
    }

    public byte resolveByte(String module) {
        return exclusionFilter.classify(module);
    }

    /**
     * A null or empty module returns false; otherwise it returns true only on an exact,
     * case-sensitive match in guestPageCodes.
     */
    public boolean isWhitelisted(String module) {
        if (module == null || module.isEmpty()) {
            return false;
        }
        
        for (String guest : ScreenIds.guestPageCodes) {
            if (guest.equals(module)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false on an exact match in mainPageCodes and true otherwise, including when that
     * array is empty.
     */
    public boolean isNotBlacklisted(String module) {
        for (int i = 0; i < ScreenIds.mainPageCodes.length; i++) {
            if (module.equals(ScreenIds.mainPageCodes[i])) {
                return false;
            }
        }
        return true;
    }

    // Method to add event listener
    public void addListener(EventHub.PageEventListener listener) {
        manager.registerListener(listener);
    }

    public void release() {
        manager.detach();
    }

    public void init(Activity activity) {
        // Attach to the current activity
        manager.attach(activity);
    }

    public void setHandler(ViewCallback handler) {
        this.handler = handler;
        // Calling setHandler again replaces the handler and gives the connector a fresh listener.
        subscribeEvents();
    }

    public void logEvent(String eventName) {
        AnalyticsLogger.getInstance().logEvent(eventName);
    }

}
