/*
 * Calls API-30 with put and an empty body and delivers the lottery draw to TouchListener. A 0
 * check parses the reply into the LotteryResponse that FavoriteManager holds and passes it to
 * emitEvent. A -1 check turns the body into an ApiResponse for touch, and other results call
 * invalidate. On failure, every result but 1 goes to touch. ActionPointsApi and
 * LotteryImagesFetcher fill the same LotteryResponse, so draw, points and image data share one
 * object.
 */
package api;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.card.LotteryResponse;
import app.coupon.model.ApiResponse;
import app.listener.TouchListener;
import app.managers.FavoriteManager;
import app.coupon.model.UrlEntity;
import app.managers.UrlManager;
import app.network.ApiCallback;
import app.network.ApiClient;
import app.network.ApiConnection;
import app.network.RequestParams;
import checker.ResponseChecker;
import analytics.AnalyticsLogger;

/**
 * Lottery Draw Fetcher.
 */
public class LotteryDrawFetcher {

    /**
     * Send failure.
     *
     * @param      jsResp     Response object
     * @param      iStatus    Http Status
     * @param      l          Listener
     */
    private void sendFailure(final JSONObject jsResp,
            final int iStatus,
            final TouchListener l) {
        // Uses plain parse, so only a JSONException falls back to the local "API-30" error with
        // iStatus.
        ApiResponse resp = new ApiResponse();

        try {
            // touch is reached on both branches, so each failure is reported once, whichever way
            // parse ends.
            resp.parse(jsResp);
        } catch (JSONException jse) {
            resp.setApiError("API-30", iStatus);
        }
        l.touch(resp);
    }

    /**
     * Handle Success.
     *
     * @param      jsResp  Response object
     * @param      l       Listener
     */
    private void handleResponse(final JSONObject jsResp,
            final TouchListener l) {
        // Parses into the LotteryResponse held by FavoriteManager, so the listener gets that
        // shared object rather than a copy made here.
        FavoriteManager facman = FavoriteManager.getInstance();
        LotteryResponse fav = facman.getFavorites();
        try {
            // emitEvent runs only after parseLottery returns without a JSONException.
            fav.parseLottery(jsResp);
            l.emitEvent(fav);
        } catch (JSONException jsne) {
            // The failure is built from null instead of the reply, with status -1.
            sendFailure(null, -1, l);
        }
    }

    /**
     * Fetch a lottery draw.
     *
     * @param      context  Context
     * @param      l        Listener
     */
    public void fetchDraw(final Context context,
            final TouchListener l) {
        // A new client and new params are made for each fetch, so calls share no request state.
        ApiClient ac = new ApiClient();
        RequestParams rp = new RequestParams();

        String strId = "API-30";

        // Resolved from the UrlManager singleton on every fetch.
        UrlEntity strUrl = UrlManager.getInstance().getUrlById(strId);
        // The request body is empty.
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
                    "API-30");

                // 0 parses, -1 reports the HTTP failure, and any other value invalidates.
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
                    "API-30");

                // Every check result except 1 reports a failure; 1 only invalidates.
                if (ResponseChecker.check(conn, l) != 1) {
                    // The connection's HTTP status is passed, so the API-30 fallback carries it
                    // when the body does not parse.
                    sendFailure(conn.getJson(), conn.getStatusCode(), l);
                } else {
                    l.invalidate();
                }
            }
        }, 0);
    }
}
