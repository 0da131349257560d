/*
 * Posts a request to the "API-31" endpoint and hands the server's time string to a FocusListener.
 * fetchTime stores the context for handleTime. handleTime reads time and time_string from the
 * reply, passes the string to ClickHandler with that context, then sets it as the listener's
 * title. ResponseChecker's status picks the path: 0 leads to handleTime, -1 to sendFailure and
 * focus, and anything else to invalidate.
 */
package api;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.coupon.model.ApiResponse;
import app.listener.FocusListener;
import app.coupon.model.UrlEntity;
import app.managers.UrlManager;
import app.network.ApiCallback;
import app.network.ApiClient;
import app.network.ApiConnection;
import app.network.RequestParams;
import checker.ResponseChecker;
import analytics.AnalyticsLogger;
import app.handler.ClickHandler;

/**
 * Server Time Fetcher.
 */
public class ServerTimeFetcher {
    /** Context. */
    Context context;

    /**
     * Send failure.
     *
     * @param      jsResp     Response object
     * @param      iStatus    Http Status
     * @param      l          Listener
     */
    private void sendFailure(final JSONObject jsResp,
            final int iStatus,
            final FocusListener l) {

        // parse reads the server's error. Only a JSONException falls back to a local "API-31"
        // error with iStatus, and focus is called either way.
        ApiResponse resp = new ApiResponse();
        try {
            resp.parse(jsResp);
        } catch (JSONException jse) {
            resp.setApiError("API-31", iStatus);
        }
        l.focus(resp);
    }

    /**
     * Handle Success.
     *
     * @param      jsResp  Response object
     * @param      l       Listener
     */
    private void handleTime(final JSONObject jsResp,
            final FocusListener l) {
        try {
            // Both keys must be present. A missing or mistyped time or time_string throws, and the
            // listener gets focus with an error instead of a title. Only the string is passed on.
            int iTime = jsResp.getInt("time");
            String strTitle = jsResp.getString("time_string");

            ClickHandler ch = new ClickHandler();
            ch.handle(context, strTitle);

            l.setTitle(strTitle);
        } catch (JSONException jsne) {
            sendFailure(null, -1, l);
        }
    }
    /**
     * Fetch a Server Time.
     *
     * @param      context  Context
     * @param      l        Listener
     */
    public void fetchTime(final Context context,
            final FocusListener l) {
        ApiClient ac = new ApiClient();
        RequestParams rp = new RequestParams();

        String strId = "API-31";
        UrlEntity strUrl = UrlManager.getInstance().getUrlById(strId);

        // Kept on the instance because handleTime runs later from the callback and needs it for
        // ClickHandler.
        this.context = context;

        ac.post(context, strUrl, rp, new ApiCallback() {
            /**
             * Success.
             *
             * @param      conn  Connection
             */
            @Override
            public void onSuccess(final ApiConnection conn) {
                // Status 0 reads the time, -1 reports the error with the HTTP status code, and any
                // other value invalidates the listener.
                int iStatus = ResponseChecker.check(conn, l);
                if (iStatus == 0) handleTime(conn.getJson(), l);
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
                    "API-31");

                // On a failed request, any status except 1 goes to focus with an error; 1
                // invalidates the listener instead.
                if (ResponseChecker.check(conn, l) != 1) {
                    sendFailure(conn.getJson(), conn.getStatusCode(), l);
                } else {
                    l.invalidate();
                }
            }
        });
    }
}
