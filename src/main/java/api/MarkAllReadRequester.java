/*
 * Marks all notices read by sending a PUT with no body fields to the URL registered under
 * "API-28", and reports the outcome to a HoldListener. Both callbacks log the response headers to
 * AnalyticsLogger, then let ResponseChecker.check choose the route. On success, a 0 goes to
 * handleResponse, which calls release or sendFailure depending on the body's result and error
 * fields, and -1 goes straight to sendFailure. On failure, every check value but 1 goes to
 * sendFailure. sendFailure turns the body into an ApiResponse, or into a local API-28 error when
 * parsing throws, and passes it to hold; the remaining check values call invalidate.
 */
package api;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.coupon.model.ApiResponse;
import app.coupon.model.DialogMessage;
import app.listener.HoldListener;
import app.network.ApiCallback;
import app.network.ApiClient;
import app.network.ApiConnection;
import app.network.RequestParams;
import app.coupon.model.UrlEntity;
import app.managers.UrlManager;
import checker.ResponseChecker;
import analytics.AnalyticsLogger;

/**
 * Mark All Read Requester.
 */
public class MarkAllReadRequester {

    /**
     * Send failure.
     *
     * @param      jsResp     Response object
     * @param      iStatus    Http Status
     * @param      l          Listener
     */
    private void sendFailure(final JSONObject jsResp,
            final int iStatus,
            final HoldListener l) {
        // Any exception from parseWithFallback falls back to a local "API-28" error with iStatus,
        // so hold always runs.
        ApiResponse resp = new ApiResponse();
        try {
            // parseWithFallback may throw any Exception type, so the catch is on Exception, not
            // only JSONException.
            resp.parseWithFallback(jsResp);
        } catch (Exception e) {
            resp.setApiError("API-28", iStatus);
        }
        l.hold(resp);
    }

    /**
     * Handle Success.
     *
     * @param      jsResp  Response object
     * @param      l       Listener
     */
    private void handleResponse(final JSONObject jsResp,
            final HoldListener l) {
        // Success needs a non-zero result and a zero error. "error" is read only when result is
        // non-zero. A missing or non-integer key throws and is reported as a failure with status
        // -1.
        try {
            // For example, {"result":1,"error":0} calls release, {"result":0} fails without
            // reading error, and {"result":1,"error":3} runs checkError and then fails.
            if ((jsResp.getInt("result") == 0)
                || (jsResp.getInt("error") != 0)) {
                // If checkError throws, the catch below sends the failure instead, so sendFailure
                // runs once on either path.
                checkError(jsResp);
                sendFailure(jsResp, -1, l);
            } else {
                // Success carries no data; release only signals completion.
                l.release();
            }
        } catch (JSONException jsne) {
            sendFailure(jsResp, -1, l);
        }
    }

    /**
     * Mark every notice read.
     *
     * @param      context  Context
     * @param      l        Listener
     */
    public void markAllRead(final Context context,
        final HoldListener l) {

        ApiClient ac = new ApiClient();
        RequestParams rp = new RequestParams();

        // The same id keys the URL lookup, the analytics log and the fallback error in
        // sendFailure.
        String strId = "API-28";
        UrlEntity strUrl = UrlManager.getInstance().getUrlById(strId);

        // Sent with an empty RequestParams, so the request carries no body fields.
        ac.put(context, strUrl, rp, new ApiCallback() {
            /**
             * Success.
             *
             * @param      conn  Connection
             */
            @Override
            public void onSuccess(final ApiConnection conn) {
                /* Analytics Logger */
                AnalyticsLogger.getInstance().log(conn.getHeaders(),
                    "API-28");

                // 0 checks the body, -1 reports the HTTP failure, and any other value invalidates.
                int iStatus = ResponseChecker.check(conn, l);
                if (iStatus == 0) {
                    handleResponse(conn.getJson(), l);
                } else if (iStatus == -1) {
                    // The HTTP status becomes the fallback status here, whereas failures found in
                    // the body use -1.
                    sendFailure(conn.getJson(), conn.getStatusCode(), l);
                } else {
                    l.invalidate();
                }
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
                    "API-28");

                // Every check result except 1 reports a failure; 1 only invalidates.
                if (ResponseChecker.check(conn, l) != 1) {
                    sendFailure(conn.getJson(), conn.getStatusCode(), l);
                } else {
                    l.invalidate();
                }
            }
        }, 0);
    }

    /**
     * Check Error Message.
     *
     * @param      jsElement  Error JSON object
     *
     * @throws     JSONException    An invalid Json object
     */
    public void checkError(final JSONObject jsElement) throws JSONException {
        DialogMessage err = new DialogMessage();

        // A missing or non-integer error key throws JSONException to the caller; only an error of
        // 0 parses a DialogMessage.
        if (jsElement.getInt("error") == 0) {
            err.parse(jsElement);
        }
    }
}
