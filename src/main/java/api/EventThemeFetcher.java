/*
 * Fetches the event theme from the endpoint registered as API-39 and passes it to an
 * ImageListener. The PUT callbacks log headers to AnalyticsLogger and branch on ResponseChecker.
 * On success, 0 parses the body, -1 builds an error ApiResponse for enter, and every other value
 * calls invalidate. On failure, only 1 calls invalidate and all else becomes an error.
 */
package api;

import android.content.Context;

import app.coupon.model.ApiResponse;
import app.coupon.model.EventInfo;
import app.listener.ImageListener;
import app.network.ApiCallback;
import app.network.ApiClient;
import app.network.ApiConnection;
import app.network.RequestParams;
import app.coupon.model.UrlEntity;
import app.managers.UrlManager;
import checker.ResponseChecker;
import analytics.AnalyticsLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventThemeFetcher {

    private void handleError(JSONObject obj, int statusCode, final ImageListener listener) {

        final ApiResponse errorResponse = new ApiResponse();
        try {
            errorResponse.parse(obj);
        } catch (JSONException e1) {
            errorResponse.setApiError("API-39", statusCode);
        }

        listener.enter(errorResponse);
    }

    /**
     * Only the first element of the event_theme array is parsed into an EventInfo, and later
     * elements are ignored. An empty array yields jump(null), so the listener must accept null as
     * the no-theme case. A missing key or a non-object element throws JSONException and is
     * reported as an error with status -1.
     */
    private void handleResponse(JSONObject obj,
                                final ImageListener listener) {

        try {

            JSONArray array = obj.getJSONArray("event_theme");
            if (array.length() == 0) {
                listener.jump(null);
                return;
            }

            EventInfo event = new EventInfo();
            JSONObject topicObj = array.getJSONObject(0);
            event.parseFrom(topicObj);

            listener.jump(event);

        } catch (JSONException e) {
            handleError(null, -1, listener);
        }
    }

    public void fetch(Context context,
                      final ImageListener listener) {

        ApiClient api = new ApiClient();
        RequestParams params = new RequestParams();

        UrlEntity url = UrlManager.getInstance().getUrlById("API-39");
        api.put(context, url, params, new ApiCallback() {
            @Override
            public void onSuccess(ApiConnection connection) {
                AnalyticsLogger.getInstance().log(connection.getHeaders(), "API-39");

                int check = ResponseChecker.check(connection, listener);
                if (check == 0) {
                    handleResponse(connection.getJson(), listener);
                }
                else if (check == -1) {
                    handleError(connection.getJson(), connection.getStatusCode(), listener);
                }
                else {
                    listener.invalidate();
                }
            }

            @Override
            public void onFailure(ApiConnection connection) {


                AnalyticsLogger.getInstance().log(connection.getHeaders(), "API-39");

                int check = ResponseChecker.check(connection, listener);
                if (check != 1) {
                    handleError(connection.getJson(), connection.getStatusCode(), listener);
                } else {
                    listener.invalidate();
                }

            }
        }, 0);
    }
}
