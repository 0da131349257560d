/*
 * Lazily created singleton holding two token strings that start empty and are read and written
 * only by callers. updatePushEndpoint changes neither field: it hands the token and listener
 * straight to UserProfileApi, so any saving of the token happens there or in the listener.
 */
package app.managers;

import android.content.Context;

import api.UserProfileApi;
import app.listener.FillListener;

/**
 * The push token state of the start-up: savedToken is the push endpoint the server last took
 * (UserSession's push id), pendingToken a new token from Firebase that differs from it.
 * updatePushEndpoint sends a pending token to the server (API-06), which saves it as the push id
 * on success.
 */
public class PushTokenState {
    private static PushTokenState instance = null;

    public String savedToken = "";
    public String pendingToken = "";

    public static PushTokenState getInstance() {
        if (instance == null) {
            instance = new PushTokenState();
        }
        return instance;
    }

    public void updatePushEndpoint(Context context, String token, FillListener listener) {
        new UserProfileApi().updatePushEndpoint(context, token, listener);
    }
}
