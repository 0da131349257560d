/*
 * Each holder gives out one Config, which computes the width of the menu's shadow.
 */
package app.web.helpers;

import android.content.res.Resources;

/**
 * The look of the side menu.
 */
public class MenuSettingsHolder {
    private final Config config = new Config();

    public Config getConfig() {
        return config;
    }

    public static class Config {
        /** The width in pixels of the shadow the open menu casts: 8dp. */
        public int getShadowWidth() {
            // Uses the system display density, so at density 2.0 this is round(16.0), which is 16
            // pixels.
            return Math.round(8 * Resources.getSystem().getDisplayMetrics().density);
        }
    }
}
