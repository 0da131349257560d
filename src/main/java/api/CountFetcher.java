package api;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.coupon.model.ApiResponse;
import app.coupon.model.DialogMessage;
import app.listener.CycleListener;
import app.coupon.model.UrlEntity;
import app.managers.UrlManager;
import app.network.ApiCallback;
import app.network.ApiClient;
import app.network.ApiConnection;
import app.network.RequestParams;
import checker.ResponseChecker;
import analytics.AnalyticsLogger;

/**
 * Count Fetcher.
 */
public class CountFetcher {

    /**
     * Send failure.
     *
     * @param      jsResp     Response object
     * @param      iStatus    Http Status
     * @param      l          Listener
     */
    private void sendFailure(final JSONObject jsResp,
            final int iStatus,
            final CycleListener l) {
        // Any exception from parseWithFallback falls back to a local "API-29" error with iStatus.
        // The listener's update is always called.
        ApiResponse resp = new ApiResponse();
        try {
            resp.parseWithFallback(jsResp);
        } catch (Exception e) {
            resp.setApiError("API-29", iStatus);
        }
        l.update(resp);
    }

    /**
     * Handle Success.
     *
     * @param      jsResp  Response object
     * @param      l       Listener
     */
    private void handleResponse(final JSONObject jsResp,
            final CycleListener l) {

        try {
            // A zero result counts as failure even when error is 0, so cycle never receives 0. A
            // missing key throws and is reported with status -1.
            if ((jsResp.getInt("result") == 0) ||
                (jsResp.getInt("error") != 0)) {

                checkError(jsResp);
                sendFailure(jsResp, -1, l);
            } else {
                // result is read a second time here and passed as the count.
                l.cycle(jsResp.getInt("result"));
            }
        } catch (JSONException jsne) {
            sendFailure(jsResp, -1, l);
        }
    }

    /**
     * Fetch a Count.
     *
     * @param      context  Context
     * @param      iType    Type
     * @param      l        Listener
     */
    public void fetchCount(final Context context,
            final int iType,
            final CycleListener l) {
        ApiClient ac = new ApiClient();
        RequestParams rp = new RequestParams();

        String strId = "API-29";

        UrlEntity strUrl = UrlManager.getInstance().getUrlById(strId);

        // iType goes to the GET call as text, for example 3 becomes "3".
        String strToken = String.valueOf(iType);

        ac.get(context, strUrl, strToken, rp, new ApiCallback() {
            /**
             * Success.
             *
             * @param      conn  Connection
             */
            @Override
            public void onSuccess(final ApiConnection conn) {
                /* Analytics Logger */
                AnalyticsLogger.getInstance().log(conn.getHeaders(),
                    "API-29");

                // 0 checks the body, -1 reports the HTTP failure, and any other value invalidates.
                int iStatus = ResponseChecker.check(conn, l);

                if (iStatus == 0) {
                    handleResponse(conn.getJson(), l);
                } else if (iStatus == -1) {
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
                    "API-29");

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

        if (jsElement.getInt("error") == 0) {
            err.parse(jsElement);
        }
    }
}
