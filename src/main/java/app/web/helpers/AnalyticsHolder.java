package app.web.helpers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.managers.DeepLinkManager;

/**
 * Wraps the DeepLinkManager instance.
 */
public class AnalyticsHolder {
    private DeepLinkManager deepLinkManager;

    public AnalyticsHolder() {
        this.deepLinkManager = DeepLinkManager.getInstance();
    }

    // Method to clear deep link data
    public void finishSession() {
        deepLinkManager.clear();
    }

    // Method to get `action` from deep link
    public String getAction() {
        return deepLinkManager.getAction();
    }

    // Method to get `token` from deep link
    public String getToken() {
        return deepLinkManager.getToken();
    }

    // Method to handle deep link intent
    public void handleDeepLink(Activity activity) {
        // A null action returns early, and an empty action does nothing.
        String action = activity.getIntent().getAction();

        if (action == null) {
            return;
        } else if (!action.isEmpty()) {
            // Only ACTION_VIEW intents are parsed. getData can be null, and parseUri gets that
            // value as is.
            if (action.equals(Intent.ACTION_VIEW)) {
                Uri data = activity.getIntent().getData();
                deepLinkManager.parseUri(data);
            }
        }
    }
}
