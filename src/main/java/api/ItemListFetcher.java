package api;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.card.CouponStore;
import app.coupon.model.ApiResponse;
import app.listener.OffsetListener;
import app.managers.CouponManager;
import app.coupon.model.UrlEntity;
import app.managers.UrlManager;
import app.managers.UserSession;
import app.network.ApiCallback;
import app.network.ApiClient;
import app.network.ApiConnection;
import app.network.RequestParams;
import app.web.helpers.SdkFacade;
import checker.ResponseChecker;
import analytics.AnalyticsLogger;
import app.handler.ClickHandler;

/**
 * Item List Fetcher.
 */
public class ItemListFetcher {
    /** Context. */
    Context context;

    /** Type. */
    private static int type;
    /** Mode. */
    private static int mode;
    /** Group. */
    private static String group;

    /**
     * Send failure.
     *
     * @param      jsResp     Response object
     * @param      iStatus    Http Status
     * @param      l          Listener
     */
    private void sendFailure(final JSONObject jsResp,
            final int iStatus,
            final OffsetListener l) {
        // Builds the failure for listener tap. Any exception from parseWithFallback, not only
        // JSONException, falls back to a local "API-23" error carrying iStatus, so tap is always
        // called.
        ApiResponse resp = new ApiResponse();
        try {
            resp.parseWithFallback(jsResp);
        } catch (Exception e) {
            resp.setApiError("API-23", iStatus);
        }
        l.tap(resp);
    }

    /**
     * Handle Success.
     *
     * @param      jsResp  Response object
     * @param      l       Listener
     */
    private void handleResponse(final JSONObject jsResp,
            final OffsetListener l) {
        // The type value of the call this reply answers picks the target. With -1 a new
        // CouponStore is filled. Any other value parses into the CouponManager cache, so results
        // add to what it already holds.
        CouponManager cpman = CouponManager.getInstance();
        CouponStore cps = new CouponStore();
        try {
            if (type == -1) {
                cps.parseCoupons(jsResp);
            } else if (type == 1) {
                cps = cpman.getCache();
                // For type 1, mode 0 parses favorites and any other mode parses store coupons for
                // group. Every other type also parses store coupons.
                if (mode == 0) {
                    cps.parseFavorites(jsResp);
                } else {
                    cps.parseStoreCoupons(jsResp, group, type);
                }
            } else {
                cps = cpman.getCache();
                cps.parseStoreCoupons(jsResp, group, type);
            }

            // This runs only when parsing succeeded. A JSONException above skips click handling
            // and SDK init and goes straight to sendFailure with status -1.
            UserSession us = UserSession.getInstance();
            ClickHandler ch = new ClickHandler();
            String strTok = us.getToken();
            ch.handle(context, strTok);

            us.loadUserId(context);
            // The SDK is started only when loadUserId has left a non-empty user id.
            if (us.getUserId().length() > 0) {
                SdkFacade sdf = new SdkFacade();
                sdf.initSdk(context, us.getToken());
            }

            l.offset(cps);
        } catch (JSONException jsne) {
            sendFailure(null, -1, l);
        }
    }

    /**
     * Fetch a coupon list.
     *
     * @param      context  Context
     * @param      type1    Type
     * @param      mode1    Mode
     * @param      iRows    Count of rows
     * @param      strTruck Group
     * @param      strCard  Store
     * @param      l        Listener
     */
    public void fetchItems(final Context context,
            final int type1,
            final int mode1,
            final int iRows,
            final String strTruck,
            final String strCard,
            final OffsetListener l) {
        ApiClient ac = new ApiClient();
        RequestParams rp = new RequestParams();

        this.context = context;

        // These fields are static, so every instance shares them; each reply sets them back to its
        // own call's values before handleResponse reads them.
        type = type1;
        mode = mode1;
        group = strTruck;
        String strId = "API-23";

        try {
            // mode1 is sent as the offset. limit is sent only for a non-zero iRows, and group and
            // store only when non-empty.
            rp.body.put("offset", mode1);
            Integer iV;
            if (iRows != 0) {
                iV = iRows;
                rp.body.put("limit", iV);
            }
            if (strTruck.length() != 0) {
                rp.body.put("group", strTruck);
            }
            if (strCard.length() != 0) {
                rp.body.put("store", strCard);
            }
        } catch (JSONException jsne) {
        }

        UrlEntity strUrl = UrlManager.getInstance().getUrlById(strId);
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
                    "API-23");

                // check result 0 parses the body, -1 reports a failure with the HTTP status, and
                // any other value invalidates the listener.
                int iStatus = ResponseChecker.check(conn, l);
                if (iStatus == 0) {
                    type = type1;
                    mode = mode1;
                    group = strTruck;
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
                    "API-23");

                // On a transport failure, every check result except 1 reports a failure. A result
                // of 1 only invalidates the listener.
                if (ResponseChecker.check(conn, l) != 1) {
                    sendFailure(conn.getJson(), conn.getStatusCode(), l);
                } else {
                    l.invalidate();
                }
            }
        }, 0);
    }
}
