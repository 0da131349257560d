/*
 * Downloads the server URL list and loads it into the UrlManager singleton, the same one from
 * which the other request classes look up endpoints by id, such as API-05. Unlike them, it issues
 * a GET to the fixed ServerUrl address through ApiConnection and logs nothing to analytics. The
 * LayerListener gets finish after a successful parse, begin with an ApiResponse on error, and
 * invalidate when ResponseChecker returns 1.
 */
package api;

import android.content.Context;

import app.coupon.model.ApiResponse;
import app.listener.LayerListener;
import app.managers.UrlManager;
import app.network.ApiCallback;
import app.network.ApiConnection;
import app.network.RequestParams;
import config.ServerUrl;
import checker.ResponseChecker;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigFetcher {

    private void handleError(JSONObject obj, int statusCode, final LayerListener listener) {

        final ApiResponse errorResponse = new ApiResponse();
        try {
            errorResponse.parse(obj);
        } catch (Exception e1) {
            errorResponse.setApiError("API-01", statusCode);
        }

        // Without a body, the status code is set on the response directly, so a null input still
        // carries the HTTP status; the parse-failure paths pass -1 here.
        if (obj == null)
            errorResponse.setCode(statusCode);

        listener.begin(errorResponse);
    }

    private void handleResponse(JSONObject obj, final LayerListener listener) {

        try {
            UrlManager.getInstance().parseUrlList(obj);
            listener.finish();
        } catch (JSONException e) {
            handleError(null, -1, listener);
        }
    }

    /**
     * Fetches the URL list and stores it in {@link UrlManager}.
     */
    public void fetch(Context context,
                      final LayerListener listener) {

        ApiConnection api = new ApiConnection();
        RequestParams params = new RequestParams();

        api.get(context, ServerUrl.getUrl(), params, new ApiCallback() {
            @Override
            public void onSuccess(ApiConnection connection) {

                int check = ResponseChecker.check(connection, listener);
                if (check != 1) {
                    handleResponse(connection.getJson(), listener);
                }
                else {
                    // Even when the checker returns 1, the URL list is parsed before invalidate,
                    // so UrlManager is refreshed in both branches of onSuccess.
                    try {
                        UrlManager.getInstance().parseUrlList(connection.getJson());
                        listener.invalidate();
                    } catch (JSONException e) {
                        handleError(null, -1, listener);
                    }
                }
            }

            @Override
            public void onFailure(ApiConnection connection) {
                int check = ResponseChecker.check(connection, listener);
                if (check != 1) {
                    handleError(connection.getJson(), connection.getStatusCode(), listener);
                } else {
                    listener.invalidate();
                }
            }
        });
    }
}
