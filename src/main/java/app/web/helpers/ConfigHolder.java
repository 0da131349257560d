/*
 * Caches the AppState singleton at construction and returns its user session from getConfig on
 * each call.
 */
package app.web.helpers;

import app.coupon.model.UserSession;
import app.managers.AppState;

public class ConfigHolder {
    private AppState configs;

    public ConfigHolder() {
        configs = AppState.getInstance();
    }

    /**
     * Returns AppState's user session, the app.coupon.model.UserSession.
     */
    public UserSession getConfig() {
        return configs.getUserSession();
    }
}
