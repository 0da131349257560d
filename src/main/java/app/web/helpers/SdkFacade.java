package app.web.helpers;

import android.content.Context;

import app.listener.FocusListener;
import app.listener.LayerListener;
import app.managers.UrlManager;
import app.managers.UserSession;
import app.util.SessionInitializer;

/**
 * setConfig goes through this facade's own SessionInitializer, while the other methods go through
 * the UserSession and UrlManager singletons.
 */
public class SdkFacade {
    private SessionInitializer cache;

    public SdkFacade() {
        cache = new SessionInitializer();
    }

    public void initSdk(Context context, String userId) {
        // userId is passed to updateToken together with the context.
        UserSession.getInstance().updateToken(context, userId);
    }

    public void setConfig(Context context, FocusListener callback) {
        cache.init(context, callback);
    }

    public void setListener(Context context, LayerListener callback) {
        UrlManager.getInstance().fetchUrls(context, callback);
    }

    public void shutdown(Context context) {
        UserSession.getInstance().loadUserId(context);
    }
}
