/*
 * Requests a passcode reset by sending a PUT with no body fields to the "API-32" URL, and reports
 * to a ResetListener. ResponseChecker.check picks the route. On success, 0 calls clear through
 * notifySuccess, -1 hands the body and HTTP status to sendFailure, and other values call
 * invalidate. On failure, every value but 1 goes to sendFailure, which passes reset an ApiResponse
 * parsed from the body or a local API-32 error.
 */
package api;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.coupon.model.ApiResponse;
import app.listener.ResetListener;
import app.coupon.model.UrlEntity;
import app.managers.UrlManager;
import app.network.ApiCallback;
import app.network.ApiClient;
import app.network.ApiConnection;
import app.network.RequestParams;
import checker.ResponseChecker;
import analytics.AnalyticsLogger;

/**
 * Passcode Reset Requester.
 */
public class PasscodeResetRequester {

    /**
     * Send failure.
     *
     * @param      jsResp     Response object
     * @param      iStatus    Http Status
     * @param      l          Listener
     */
    private void sendFailure(final JSONObject jsResp,
            final int iStatus,
            final ResetListener l) {
        // Only a JSONException from parse falls back to the local "API-32" error with iStatus.
        ApiResponse resp = new ApiResponse();
        try {
            // Any exception other than JSONException leaves sendFailure without calling reset.
            resp.parse(jsResp);
        } catch (JSONException jse) {
            resp.setApiError("API-32", iStatus);
        }
        l.reset(resp);
    }

    /**
     * Success.
     *
     * @param      jsResp  Response object
     * @param      l       Listener
     */
    private void notifySuccess(final JSONObject jsResp,
            final ResetListener l) {
        // The reply body is not read; clear only signals completion.
        l.clear();
    }

    /**
     * Request a passcode reset.
     *
     * @param      context  Context
     * @param      l        Listener
     */
    public void requestReset(final Context context,
            final ResetListener l) {
        // A fresh client and empty params are made per call, so no state is kept between requests.
        ApiClient ac = new ApiClient();
        RequestParams rp = new RequestParams();

        // The id keys the URL lookup, the analytics log and the fallback error.
        String strId = "API-32";

        UrlEntity strUrl = UrlManager.getInstance().getUrlById(strId);

        // Sent with no body fields.
        ac.put(context, strUrl, rp, new ApiCallback() {
            /**
             * Success.
             *
             * @param      conn  Connection
             */
            @Override
            public void onSuccess(final ApiConnection conn) {
                // Unlike onFailure, this path logs nothing to AnalyticsLogger before checking.
                int iStatus = ResponseChecker.check(conn, l);

                // So a check of 0 ends in clear, -1 ends in reset carrying conn's status code, and
                // 1 or any other value ends in invalidate.
                if (iStatus == 0) notifySuccess(conn.getJson(), l);
                else if (iStatus == -1) sendFailure(conn.getJson(), conn.getStatusCode(), l);
                else l.invalidate();
            }

            /**
             * Failure.
             *
             * @param      conn  Connection
             */
            @Override
            public void onFailure(final ApiConnection conn) {
                /* Analytics Logger */
                AnalyticsLogger.getInstance().log(conn.getHeaders(),
                    "API-32");

                // Every check result except 1 reports a failure; 1 only invalidates.
                if (ResponseChecker.check(conn, l) != 1) {
                    sendFailure(conn.getJson(), conn.getStatusCode(), l);
                } else {
                    l.invalidate();
                }
            }
        }, 0);
    }
}
