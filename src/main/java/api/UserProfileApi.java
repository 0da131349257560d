/*
 * Updates the user's profile and push-notification endpoint through the API-06 endpoint and
 * reports to a FillListener. updateProfile sends optional birth and gender fields, the favorite
 * store ids and the stored push id, while updatePushEndpoint sends only the given push id. Both
 * success callbacks save the push id to UserSession, log headers and route by the ResponseChecker
 * result. A result of 0 closes the listener, -1 opens it with an ApiResponse, and 1 invalidates.
 */
package api;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.coupon.model.ApiResponse;
import app.listener.FillListener;
import app.managers.UrlManager;
import app.managers.UserSession;
import app.network.ApiCallback;
import app.network.ApiClient;
import app.network.ApiConnection;
import app.network.RequestParams;
import checker.ResponseChecker;
import analytics.AnalyticsLogger;

public class UserProfileApi {

    /**
     * Success carries no payload: the JSON is ignored and the listener is only closed.
     */
    private void deliverSuccess(JSONObject json, final FillListener listener) {
        listener.close();
    }

    private void deliverError(JSONObject json, int errorCode, final FillListener listener) {
        ApiResponse response = new ApiResponse();
        try {
            response.parse(json);
        } catch (JSONException e) {
            // If the error body cannot be parsed, the response falls back to the endpoint id and
            // the HTTP status code.
            response.setApiError("API-06", errorCode);
        }
        listener.open(response);
    }

    public void updateProfile(final Context context, int birthYear, int birthMonth, String gender, JSONObject idList, final FillListener listener) {
        ApiClient aApi = new ApiClient();
        RequestParams params = new RequestParams();
        // The push id is read once before the request, so the value put into the body is the same
        // one saved on success.
        final String pushId = UserSession.getInstance().getPushId(context);

        try {
            // A value of -1 marks an omitted birth year or month. Gender is omitted when empty and
            // must be non-null, since length() is called on it.
            if (birthYear!=-1) {
                params.body.put("birth_year", birthYear);
            }
            if (birthMonth!=-1) {
                params.body.put("birth_month", birthMonth);
            }
            if (gender.length()>0) {
                params.body.put("gender", gender);
            }

            // idList must hold a favorite_store_ids array. If it is missing, getJSONArray throws
            // and the catch swallows it. Then neither the ids nor the push endpoint are added,
            // though birth and gender fields put earlier still go out.
            JSONArray favoriteStoreIds = idList.getJSONArray("favorite_store_ids");
            params.body.put("favorite_store_ids", favoriteStoreIds);
            params.body.put("push_notification_endpoint", pushId);
        } catch (JSONException e) {
            // Ignore JSON errors; the request goes out with the params put so far.
        }

        aApi.put(context, UrlManager.getInstance().getUrlById("API-06"), params, new ApiCallback() {
            @Override
            public void onSuccess(ApiConnection connection) {
                // The push id is saved as soon as the request completes and before the check, so
                // it is stored even when the response is classified as an error.
                UserSession.getInstance().savePushId(context, pushId);
                AnalyticsLogger.getInstance().log(connection.getHeaders(), "API-06");
                int error = ResponseChecker.check(connection, listener);
                if (error == 0) {
                    deliverSuccess(connection.getJson(), listener);
                } else if (error == -1) {
                    deliverError(connection.getJson(), connection.getStatusCode(), listener);
                } else if (error == 1) {
                    listener.invalidate();
                }
            }

            @Override
            public void onFailure(ApiConnection connection) {
                AnalyticsLogger.getInstance().log(connection.getHeaders(), "API-06");
                int error = ResponseChecker.check(connection, listener);
                // On transport failure every result except 1 is reported as an error, so open
                // rather than close is called.
                if (error != 1) {
                    deliverError(connection.getJson(), connection.getStatusCode(), listener);
                } else {
                    listener.invalidate();
                }
            }
        }, 0);
    }

    public void updatePushEndpoint(final Context context, final String pushId, final FillListener listener) {
        ApiClient aApi = new ApiClient();
        RequestParams params = new RequestParams();

        try {
            params.body.put("push_notification_endpoint", pushId);
        } catch (JSONException e) {
            // Ignore JSON errors; the request goes out with the params put so far.
        }

        aApi.put(context, UrlManager.getInstance().getUrlById("API-06"), params, new ApiCallback() {
            @Override
            public void onSuccess(ApiConnection connection) {
                // As in updateProfile, the given push id is stored before the response is checked.
                UserSession.getInstance().savePushId(context, pushId);
                AnalyticsLogger.getInstance().log(connection.getHeaders(), "API-06");
                int error = ResponseChecker.check(connection, listener);
                if (error == 0) {
                    deliverSuccess(connection.getJson(), listener);
                } else if (error == -1) {
                    deliverError(connection.getJson(), connection.getStatusCode(), listener);
                } else if (error == 1) {
                    listener.invalidate();
                }
            }

            @Override
            public void onFailure(ApiConnection connection) {
                AnalyticsLogger.getInstance().log(connection.getHeaders(), "API-06");
                // This transport-failure path calls no ResponseChecker, so it always reports an
                // error and never invalidates.
                deliverError(connection.getJson(), connection.getStatusCode(), listener);
            }
        }, 0);
    }
}
