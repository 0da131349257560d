package app.handler;

import android.content.Context;

import app.card.PrefsHelper;

/**
 * The passcode and lock store, kept in the app's preferences (PrefsHelper). Only what the API
 * fetchers call is here so far; the members the passcode screens call come with them.
 */
public class ClickHandler {

    /**
     * Called after each reply that carries the server's time_string ("yyyyMMddHHmmss"), the same
     * value UserSession.getToken() holds and the passcode lock is stored with. It keeps that time as
     * the server's clock (PREF_SERVER_TIME), so that how long a lock has lasted is measured on the
     * server's clock, not the device's.
     */
    public void handle(Context context, String timeString) {
        if (timeString == null) return;
        PrefsHelper.putPrefString(context, "PREF_SERVER_TIME", timeString);
    }
}
