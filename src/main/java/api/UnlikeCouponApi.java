/*
 * Unlikes a coupon with a GET for the "API-22" URL, using the coupon id as the id string, and
 * reports to a ClipListener. Both callbacks log headers to AnalyticsLogger, then
 * ResponseChecker.check picks the path. On success, 0 reads the body in deliverCount, while -1
 * (and, on failure, anything but 1) goes to deliverError; other values call invalidate.
 * deliverCount passes the count to clip. On a non-zero error or any exception it routes to
 * deliverError instead, which hands reflow an ApiResponse.
 */
package api;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.coupon.model.ApiResponse;
import app.coupon.model.DialogMessage;
import app.listener.ClipListener;
import app.managers.UrlManager;
import app.network.ApiCallback;
import app.network.ApiClient;
import app.network.ApiConnection;
import app.network.RequestParams;
import checker.ResponseChecker;
import analytics.AnalyticsLogger;

/**
 * Client for API-22, reporting to the ClipListener.
 */
public class UnlikeCouponApi {
    /**
     * Only "error" decides the error path here; "result" is not read (LikeCouponApi reads both).
     */
    private void deliverCount(JSONObject json, final ClipListener listener) {
        try {
            if (json.getInt("error") != 0) {
                // If this throws, the catch makes the same deliverError call, so the listener is
                // told exactly once.
                checkErrorResponse(json);
                deliverError(json, -1, listener);
                return;
            }

            // For example, {"error":0,"count":7} calls clip(7), while {"error":0} with no count
            // throws and ends in reflow.
            int result = json.getInt("count");
            // clip runs inside the try, so an exception thrown by clip itself also leads to a
            // reflow call.
            listener.clip(result);
        }
        catch (Exception e) {
            // The whole body is passed on, so deliverError can parse any error it carries.
            deliverError(json, -1, listener);
        }

    }

    /**
     * Catches any Exception from parseWithFallback and falls back to an API-22 error with
     * errorCode.
     */
    private void deliverError(JSONObject json, int errorCode, final ClipListener listener) {
        ApiResponse response = new ApiResponse();
        try {
            response.parseWithFallback(json);
        } catch (Exception e) {
            response.setApiError("API-22", errorCode);
        }
        listener.reflow(response);
    }

    /**
     * couponId is passed to get as the id string; the params stay empty.
     */
    public void unlikeCoupon(Context context, String couponId, final ClipListener listener) {
        ApiClient aApi = new ApiClient();
        RequestParams params = new RequestParams();

        // params stay empty, so the id string is the only request input.
        aApi.get(context, UrlManager.getInstance().getUrlById("API-22"), couponId, params, new ApiCallback() {
            @Override
            public void onSuccess(ApiConnection connection) {
                AnalyticsLogger.getInstance().log(connection.getHeaders(), "API-22");
                // 0 reads the count, -1 reports the error body, and anything else invalidates.
                int error = ResponseChecker.check(connection, listener);
                if (error == 0) {
                    deliverCount(connection.getJson(), listener);
                } else if (error == -1) {
                    // The HTTP status code is the fallback error code here, while body errors use
                    // -1.
                    deliverError(connection.getJson(), connection.getStatusCode(), listener);
                }
                else {
                    listener.invalidate();
                }
            }

            @Override
            public void onFailure(ApiConnection connection) {
                AnalyticsLogger.getInstance().log(connection.getHeaders(), "API-22");
                int error = ResponseChecker.check(connection, listener);
                // On failure, every result except 1 is reported as an error.
                if (error != 1) {
                    deliverError(connection.getJson(), connection.getStatusCode(), listener);
                }
                else {
                    listener.invalidate();
                }
            }
        }, 0);
    }

    /**
     * Parses a DialogMessage only when "error" is 0. A missing "error" throws to the caller.
     */
    public void checkErrorResponse(JSONObject json) throws JSONException {

        DialogMessage message = new DialogMessage();
        if (json.getInt("error") == 0) {
            message.parse(json);
        }
    }
}
