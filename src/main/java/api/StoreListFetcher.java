/*
 * Fetches the store list with a PUT to the "API-38" URL with no body fields, and reports to a
 * TextListener. After logging headers to AnalyticsLogger, ResponseChecker.check decides the path.
 * On success, 0 parses the body into PointManager's shared StoreList and hands it to scroll. A -1
 * on success, and anything but 1 in onFailure, go to handleError, which calls bind with an
 * ApiResponse; the remaining values call invalidate.
 */
package api;

import android.content.Context;

import app.coupon.model.ApiResponse;
import app.card.StoreList;
import app.listener.TextListener;
import app.managers.PointManager;
import app.network.ApiCallback;
import app.network.ApiClient;
import app.network.ApiConnection;
import app.network.RequestParams;
import app.coupon.model.UrlEntity;
import app.managers.UrlManager;
import checker.ResponseChecker;
import analytics.AnalyticsLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no fields; each fetch makes its own client and params.
 */
public class StoreListFetcher {

    /**
     * Unparseable bodies fall back to API-38 with the given status. bind is called in every case.
     */
    private void handleError(JSONObject obj, int statusCode, final TextListener listener) {

        final ApiResponse errorResponse = new ApiResponse();
        try {
            // Only JSONException is caught, so another exception from parse skips bind.
            errorResponse.parse(obj);
        } catch (JSONException e1) {
            errorResponse.setApiError("API-38", statusCode);
        }

        listener.bind(errorResponse);
    }

    /**
     * scroll is called only after parseStores returns; a JSONException goes to handleError
     * instead.
     */
    private void handleResponse(JSONObject obj, final TextListener listener) {

        // This is PointManager's shared list, so it is parsed in place before it goes to scroll.
        StoreList mapList =
                PointManager.getInstance().getPoints();

        try {
            mapList.parseStores(obj);
            listener.scroll(mapList);
        } catch (JSONException e) {
            // Parse failures are reported with no body and status -1.
            handleError(null, -1, listener);
        }
    }

    public void fetch(Context context,
                      final TextListener listener) {

        ApiClient api = new ApiClient();
        RequestParams params = new RequestParams();

        // The id also names the analytics entry and the fallback error.
        UrlEntity url = UrlManager.getInstance().getUrlById("API-38");
        api.put(context, url, params, new ApiCallback() {
            @Override
            public void onSuccess(ApiConnection connection) {

                AnalyticsLogger.getInstance().log(connection.getHeaders(), "API-38");

                // On success, 0 parses the body, -1 reports an error, and any other value
                // invalidates.
                int check = ResponseChecker.check(connection, listener);
                if (check == 0) {
                    handleResponse(connection.getJson(), listener);
                }
                else if (check == -1) {
                    // The HTTP status is the fallback code here, while parse failures in
                    // handleResponse use -1.
                    handleError(connection.getJson(), connection.getStatusCode(), listener);
                }
                else {
                    listener.invalidate();
                }
            }

            @Override
            public void onFailure(ApiConnection connection) {

                AnalyticsLogger.getInstance().log(connection.getHeaders(), "API-38");

                // On failure, everything but 1 is an error, even a check of 0.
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
