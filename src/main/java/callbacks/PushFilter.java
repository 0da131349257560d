/*
 * A single check that a screen answers for each incoming push payload.
 */
package callbacks;

import app.managers.SettingsManager;

/**
 * Lets the current screen consume a push payload. True means the payload was handled there.
 */
public interface PushFilter {
    boolean handlePush(SettingsManager payload);
}
