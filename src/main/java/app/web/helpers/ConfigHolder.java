package app.web.helpers;

import app.coupon.model.UserProfile;
import app.managers.AppState;

public class ConfigHolder {
    private AppState configs;

    public ConfigHolder() {
        configs = AppState.getInstance();
    }

    /**
     * Returns AppState's user session typed as UserProfile.
     */
    public UserProfile getConfig() {
        return configs.getUserSession();
    }
}
