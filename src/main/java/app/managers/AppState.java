/*
 * Lazily created singleton that forwards profile updates to one of two API classes. The overload
 * with an endpoint wraps the caller's PathListener: a successful query stores the UserSession and
 * then passes it on, while prepare and invalidate pass straight through. The overload with a
 * FillListener hands it to UserProfileApi unchanged and stores nothing, so only the first overload
 * changes what getUserSession returns.
 */
package app.managers;

import android.content.Context;

import org.json.JSONObject;

import api.StoreProfileUpdater;
import api.UserProfileApi;
import app.coupon.model.ApiResponse;
import app.coupon.model.UserSession;
import app.listener.FillListener;
import app.listener.PathListener;

/**
 * The member's profile as the web pages send it: birth year and month, gender and favourite stores
 * (API-03 with a push endpoint, API-06 with the saved one). token is the push token a page is
 * registering; getUserSession gives the profile the last API-03 reply returned.
 */
public class AppState {
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static AppState instance = null;

    public String token = "";
    /**
     * null until a query reply from the endpoint overload arrives.
     */
    private UserSession userSession;

    public static AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }

    public void updateProfile(Context context, int birthYear, int birthMonth, String gender,
                              JSONObject favoriteStoreIds, String endpoint, final PathListener listener) {
        new StoreProfileUpdater().updateProfile(context, birthYear, birthMonth, gender, favoriteStoreIds,
                endpoint, new PathListener() {
                    @Override
                    public void prepare(ApiResponse apiResponse) {
                        listener.prepare(apiResponse);
                    }

                    @Override
                    public void query(UserSession session) {
                        // Stored before the caller is told, so the caller can already read it
                        // through getUserSession.
                        userSession = session;
                        listener.query(session);
                    }

                    @Override
                    public void invalidate() {
                        listener.invalidate();
                    }
                });
    }

    public void updateProfile(Context context, int birthYear, int birthMonth, String gender,
                              JSONObject favoriteStoreIds, FillListener listener) {
        new UserProfileApi().updateProfile(context, birthYear, birthMonth, gender, favoriteStoreIds, listener);
    }

    public UserSession getUserSession() {
        return userSession;
    }
}
