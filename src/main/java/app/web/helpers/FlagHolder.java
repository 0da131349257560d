/*
 * Exposes LaunchState's first-launch flag: isEnabled reads it and reset calls resetFirstLaunch,
 * both statically.
 */
package app.web.helpers;

import app.managers.LaunchState;

public class FlagHolder {
    private LaunchState prefs;

    public FlagHolder() {
        prefs = LaunchState.getInstance();
    }

    public boolean isEnabled() {
        return LaunchState.getFirstLaunch();
    }

    public void reset() {
        LaunchState.resetFirstLaunch();
    }
}
