/*
 * Sends a sync request to the "API-35" endpoint using the note stored in SettingsManager, and
 * tells a RefreshListener when the request has ended. A note equal to "mc" skips the network and
 * posts stop through a Handler. Otherwise the note goes to ApiClient.get. The callback ends in one
 * of three ways: stop on a usable reply, refresh with an ApiResponse on an error, or invalidate.
 */
package api;

import android.content.Context;
import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

import app.coupon.model.ApiResponse;
import app.listener.RefreshListener;
import app.managers.SettingsManager;
import app.coupon.model.UrlEntity;
import app.managers.UrlManager;
import app.network.ApiCallback;
import app.network.ApiClient;
import app.network.ApiConnection;
import app.network.RequestParams;
import checker.ResponseChecker;
import analytics.AnalyticsLogger;

/**
 * Sync Requester.
 */
public class SyncRequester {

    /**
     * Send failure.
     *
     * @param      jsResp     Response object
     * @param      iStatus    Http Status
     * @param      l          Listener
     */
    private void sendFailure(final JSONObject jsResp,
            final int iStatus,
            final RefreshListener l) {
        // parse reads the server's error. Only a JSONException falls back to a local "API-35"
        // error with iStatus, and refresh is called either way.
        ApiResponse resp = new ApiResponse();
        try {
            resp.parse(jsResp);
        } catch (JSONException jse) {
            resp.setApiError("API-35", iStatus);
        }
        l.refresh(resp);
    }

    /**
     * Success.
     *
     * @param      jsResp  Response object
     * @param      l       Listener
     */
    private void notifySuccess(final JSONObject jsResp,
            final RefreshListener l) {
        // The reply body is not read; a usable reply only stops the listener.
        l.stop();
    }

    /**
     * Fetch a Sync.
     *
     * @param      context  Context
     * @param      l        Listener
     */
    public void fetchSync(final Context context,
            final RefreshListener l) {
        ApiClient ac = new ApiClient();
        RequestParams rp = new RequestParams();
        SettingsManager sm = SettingsManager.getInstance();
        // The note is read once here, so a later change to SettingsManager does not affect this
        // request.
        final String note = sm.note;

        if ("mc".equals(note)) {
            // stop is posted rather than called directly, so it runs after fetchSync returns. The
            // no-argument Handler binds to the calling thread's Looper, so this path needs a
            // thread that has one.
            Handler hd = new Handler();
            hd.post(new Runnable() {
                @Override
                public void run() {
                    l.stop();
                }
            });
            return;
        }

        String strId = "API-35";

        UrlEntity strUrl = UrlManager.getInstance().getUrlById(strId);

        // The note is passed as the extra argument of get, the same slot CountFetcher uses for its
        // type.
        ac.get(context, strUrl, note, rp, new ApiCallback() {
            /**
             * Success.
             *
             * @param      conn  Connection
             */
            @Override
            public void onSuccess(final ApiConnection conn) {
                /* Analytics Logger */
                AnalyticsLogger.getInstance().log(conn.getHeaders(),
                    "API-35");

                // Status 0 stops the listener, -1 reports the server error with the HTTP status
                // code, and any other value invalidates it.
                int iStatus = ResponseChecker.check(conn, l);

                if (iStatus == 0) {
                    notifySuccess(conn.getJson(), l);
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
                    "API-35");

                // On a failed request, any status except 1 goes to refresh with an error; 1
                // invalidates the listener instead.
                if (ResponseChecker.check(conn, l) != 1) {
                    sendFailure(conn.getJson(), conn.getStatusCode(), l);
                } else {
                    l.invalidate();
                }
            }
        }, 0);
    }
}
