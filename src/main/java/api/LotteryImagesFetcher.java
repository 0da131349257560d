/*
 * Calls API-36 with put and an empty body for the lottery images and delivers them to
 * WrapListener. A 0 check parses the images into FavoriteManager's LotteryResponse and passes it
 * to extract. A -1 check builds an ApiResponse from the body for wrap, and other results call
 * invalidate. On failure, every result but 1 goes to wrap. LotteryDrawFetcher writes to the same
 * object, so each fetch's listener receives the object the other one fills too.
 */
package api;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.card.LotteryResponse;
import app.coupon.model.ApiResponse;
import app.listener.WrapListener;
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
 * Lottery Images Fetcher.
 */
public class LotteryImagesFetcher {

    /**
     * Send failure.
     *
     * @param      jsResp     Response object
     * @param      iStatus    Http Status
     * @param      l          Listener
     */
    private void sendFailure(final JSONObject jsResp,
            final int iStatus,
            final WrapListener l) {
        // Only a JSONException from parse falls back to the local "API-36" error with iStatus.
        ApiResponse resp = new ApiResponse();

        try {
            resp.parse(jsResp);
        } catch (JSONException jse) {
            resp.setApiError("API-36", iStatus);
        }
        // wrap is reached on both branches, so each failure is reported once.
        l.wrap(resp);
    }

    /**
     * Handle Success.
     *
     * @param      jsResp  Response object
     * @param      l       Listener
     */
    private void handleResponse(final JSONObject jsResp,
            final WrapListener l) {
        // Parses images into the same FavoriteManager object that LotteryDrawFetcher fills, and
        // hands that shared object to the listener.
        FavoriteManager facman = FavoriteManager.getInstance();
        LotteryResponse fav = facman.getFavorites();
        try {
            // extract runs only when parseLotteryImages returns without a JSONException.
            fav.parseLotteryImages(jsResp);
            l.extract(fav);
        } catch (JSONException jsne) {
            // The failure is built from null instead of the reply, with status -1.
            sendFailure(null, -1, l);
        }
    }

    /**
     * Fetch the lottery images.
     *
     * @param      context  Context
     * @param      l        Listener
     */
    public void fetchImages(final Context context,
            final WrapListener l) {
        // A fresh client and fresh params are made per call, and nothing about the request is kept
        // on this object.
        ApiClient ac = new ApiClient();
        RequestParams rp = new RequestParams();

        String strId = "API-36";

        // Resolved from UrlManager on every call.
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
                    "API-36");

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
                    "API-36");

                // Every check result except 1 reports a failure; 1 only invalidates.
                if (ResponseChecker.check(conn, l) != 1) {
                    // The HTTP status is passed, so the API-36 fallback carries it when the body
                    // does not parse.
                    sendFailure(conn.getJson(), conn.getStatusCode(), l);
                } else {
                    l.invalidate();
                }
            }
        }, 0);
    }
}
