package app.managers;

import android.content.Context;

import api.SyncRequester;

import app.listener.RefreshListener;

/**
 * The public text fields start as "" and hold the latest push. fetchSettings acknowledges it (the
 * loader reads its note at once), hands the caller's listener to the loader without wrapping it and
 * blanks the fields, so that a screen opened for the handled push does not show it again.
 */
public class SettingsManager {
    private static SettingsManager instance = null;

    private SyncRequester loader = new SyncRequester();

    public String title = "";
    public String body = "";
    public String label = "";
    public String url = "";
    public String note = "";

    private SettingsManager() {

    }

    public static SettingsManager getInstance() {
        if (instance == null) {
            instance = new SettingsManager();
        }
        return instance;
    }

    public void fetchSettings(Context context, RefreshListener listener) {
        loader.fetchSync(context, listener);
        title = body = label = url = note = "";
    }
}
