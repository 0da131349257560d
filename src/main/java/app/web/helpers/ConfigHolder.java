package app.web.helpers;

import app.coupon.model.UserSession;
import app.managers.AppState;

public class ConfigHolder {
    private AppState configs;

    public ConfigHolder() {
        configs = AppState.getInstance();
    }

    /**
     * Returns AppState's user session typed as UserProfile.
     */
    public UserSession getConfig() {
        return configs.getUserSession();
    }
}
