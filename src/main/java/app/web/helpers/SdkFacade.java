/*
 * Groups SDK setup calls for the web layer, delegating token updates, user-id loading, URL
 * fetching and server-time fetching to the session and URL managers.
 */
package app.web.helpers;

import android.content.Context;

import app.listener.FocusListener;
import app.listener.LayerListener;
import app.managers.UrlManager;
import app.managers.UserSession;
import app.util.SessionInitializer;

/**
 * fetchServerTime goes through this facade's own SessionInitializer, while the other methods go
 * through the UserSession and UrlManager singletons.
 */
public class SdkFacade {
    private SessionInitializer sessionInitializer;

    public SdkFacade() {
        // Each facade creates its own SessionInitializer, so two facades never share one.
        sessionInitializer = new SessionInitializer();
    }

    public void initSdk(Context context, String token) {
        UserSession.getInstance().updateToken(context, token);
    }

    public void fetchServerTime(Context context, FocusListener callback) {
        sessionInitializer.init(context, callback);
    }

    public void fetchUrls(Context context, LayerListener callback) {
        UrlManager.getInstance().fetchUrls(context, callback);
    }

    public void loadUserId(Context context) {
        UserSession.getInstance().loadUserId(context);
    }
}
