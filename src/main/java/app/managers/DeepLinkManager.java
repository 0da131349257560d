/*
 * Keeps the action and token query values from the last parsed link until clear resets them to
 * empty strings.
 */
package app.managers;

import android.net.Uri;

public class DeepLinkManager {
    private static DeepLinkManager sInstance = null;

    private String action = "";
    private String token = "";

    private DeepLinkManager() {

    }

    public static DeepLinkManager getInstance() {
        if (sInstance == null) {
            sInstance = new DeepLinkManager();
        }
        return sInstance;
    }

    public void parseUri(Uri uri) {
        if (uri != null) {
            // A null uri leaves the earlier values in place. A missing parameter makes
            // getQueryParameter return null, so these fields can be null rather than empty.
            action = uri.getQueryParameter("action");
            token = uri.getQueryParameter("token");
        }
    }

    public void clear() {
        action = "";
        token = "";
    }

    public String getAction() {
        return action;
    }

    public String getToken() {
        return token;
    }
}
