/*
 * Sends the user's profile fields to the endpoint registered as API-03 and hands the parsed reply
 * to a PathListener. updateProfile assembles the JSON body, then the PUT callbacks log headers and
 * branch on ResponseChecker as the other fetchers do. A result of 0 parses into an
 * app.coupon.model.UserSession for query, -1 becomes an ApiResponse for prepare, and 1 calls
 * invalidate.
 */
package api;

import android.content.Context;

import app.coupon.model.ApiResponse;
import app.listener.PathListener;
import app.coupon.model.UrlEntity;
import app.managers.UrlManager;
import app.managers.UserSession;
import app.network.ApiCallback;
import app.network.ApiClient;
import app.network.ApiConnection;
import app.network.RequestParams;
import checker.ResponseChecker;
import analytics.AnalyticsLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreProfileUpdater {


    public void updateProfile(final Context context, int birthYear, int birthMonth,
                              final String gender, JSONObject favoriteStoreIds,
                              final String endpoint, final PathListener listener) {

        ApiClient api = new ApiClient();
        RequestParams params = new RequestParams();

        // A birth year or month of -1, an empty gender and an empty endpoint are left out of the
        // body. Any JSONException, for instance when favoriteStoreIds lacks a favorite_store_ids
        // array, is swallowed. Fields already added stay, later ones such as the endpoint are
        // skipped, and the request is still sent.
        try {
            if (birthYear != -1)
                params.body.put("birth_year", birthYear);
            if (birthMonth != -1)
                params.body.put("birth_month", birthMonth);
            if (gender.length() > 0)
                params.body.put("gender", gender);

            JSONArray array = favoriteStoreIds.getJSONArray("favorite_store_ids");
            params.body.put("favorite_store_ids", array);

            if (endpoint.length() > 0)
                params.body.put("push_notification_endpoint", endpoint);

        } catch (JSONException e) {

        }

        UrlEntity url = UrlManager.getInstance().getUrlById("API-03");
        api.put(context, url, params, new ApiCallback() {
            @Override
            public void onSuccess(ApiConnection connection) {

                UserSession userSession = UserSession.getInstance();
                // The endpoint is saved as the push id before the response is checked, so it is
                // stored even when the server returns an error or the checker returns 1.
                userSession.savePushId(context, endpoint);

                AnalyticsLogger.getInstance().log(connection.getHeaders(), "API-03");

                int check = ResponseChecker.check(connection, listener);
                if (check == 0) {
                    handleResponse(connection.getJson(), listener);
                }
                else if (check == -1) {
                    handleError(connection.getJson(), connection.getStatusCode(), listener);
                }
                else if (check == 1) {
                    listener.invalidate();
                }

            }

            @Override
            public void onFailure(ApiConnection connection) {

                AnalyticsLogger.getInstance().log(connection.getHeaders(), "API-03");

                int check = ResponseChecker.check(connection, listener);
                if (check != 1) {
                    handleError(connection.getJson(), connection.getStatusCode(), listener);
                } else {
                    listener.invalidate();
                }
            }
        }, 0);
    }

    public void handleError(JSONObject obj, int statusCode, final PathListener listener) {

        final ApiResponse errorResponse = new ApiResponse();
        try {
            errorResponse.parse(obj);
        } catch (JSONException e1) {
            errorResponse.setApiError("API-03", statusCode);
        }

        listener.prepare(errorResponse);
    }

    public void handleResponse(JSONObject obj, final PathListener listener) {

        // This is the model UserSession, a separate class from the app.managers.UserSession
        // singleton used in onSuccess.
        app.coupon.model.UserSession userProfile = new app.coupon.model.UserSession();

        try {
            userProfile.parse(obj);
            listener.query(userProfile);
        } catch (JSONException e) {
            handleError(null, -1, listener);
        }
    }
}
