/*
 * Requests one page of category data from the "API-27" endpoint and hands the result to a
 * MeasureListener. fetchCategories builds a request body from only the filters that are set,
 * stores the context and the type, and sends the body with ApiClient.put. In the callback,
 * ResponseChecker's status picks the path. On 0, handleResponse uses the type to parse the JSON
 * into the CategoryList held by InformationManager, runs the session and click steps, then calls
 * measure. On -1 or a JSON error, sendFailure reports through sync, and any other status ends in
 * invalidate.
 */
package api;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.card.CategoryList;
import app.coupon.model.ApiResponse;
import app.listener.MeasureListener;
import app.managers.InformationManager;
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
 * Category List Fetcher.
 */
public class CategoryListFetcher {
    /** Context. */
    Context context;

    /** Type. */
    private static int type;

    /**
     * Send failure.
     *
     * @param      jsResp     Response object
     * @param      iStatus    Http Status
     * @param      l          Listener
     */
    private void sendFailure(final JSONObject jsResp,
            final int iStatus,
            final MeasureListener l) {
        // parseWithFallback reads the server's error from the reply. If it throws anything, a
        // local "API-27" error carrying iStatus is used instead, and sync is called on both paths.
        ApiResponse resp = new ApiResponse();
        try {
            resp.parseWithFallback(jsResp);
        } catch (Exception e) {
            resp.setApiError("API-27", iStatus);
        }
        l.sync(resp);
    }

    /**
     * Handle Success.
     *
     * @param      jsResp  Response object
     * @param      l       Listener
     */
    private void handleResponse(final JSONObject jsResp,
            final MeasureListener l) {
        // The CategoryList from InformationManager is updated in place, and that same object is
        // what measure receives.
        CategoryList cats = InformationManager.getInstance().getInformation();
        try {
            // Type -1 parses the category list and -2 parses selected announces with a null second
            // argument. Any other value, such as 5, is passed to appendAnnounces along with the
            // reply.
            if (type == -1) {
                cats.parseCategories(jsResp);
            } else if (type == -2) {
                cats.parseSelectedAnnounces(jsResp, null);
            } else {
                cats.appendAnnounces(type, jsResp);
            }

            UserSession us = UserSession.getInstance();
            ClickHandler ch = new ClickHandler();

            // The user id has to be loaded before it is read. The SDK is started with the session
            // token only when that id is non-empty.
            us.loadUserId(context);
            if (us.getUserId().length() > 0) {
                SdkFacade sdf = new SdkFacade();
                sdf.initSdk(context, us.getToken());
            }
            // The click handler runs with the token whether or not a user id exists, after the SDK
            // step.
            ch.handle(context, us.getToken());

            l.measure(cats);
        } catch (JSONException jsne) {
            // A JSONException from parsing skips the session steps and measure. It is reported
            // through sendFailure with no reply body and status -1, so the listener hears sync
            // instead.
            sendFailure(null, -1, l);
        }
    }

    /**
     * Fetch a category list.
     *
     * @param      context  Context
     * @param      type1    Type
     * @param      iOffset  Offset number
     * @param      iRows    Count of rows
     * @param      strId    Category ID
     * @param      iGroupBy Group by
     * @param      sls      Listener
     */
    public void fetchCategories(final Context context,
            final int type1,
            final int iOffset,
            final int iRows,
            final String strId,
            final int iGroupBy,
            final MeasureListener sls) {
        ApiClient ac = new ApiClient();
        RequestParams rp = new RequestParams();

        this.context = context;
        String strApi = "API-27";
        // Static, so every instance shares it; each reply sets it back to its own call's type
        // before handleResponse reads it.
        type = type1;

        // Each filter is sent only when set: offset and limit when positive, category_id when
        // non-empty, and group_by when zero or above. For example, offset 0, rows 20, a null id
        // and group -1 send only limit 20. A JSONException from put is ignored, and the request
        // goes out with whatever keys were added.
        try {
            if (iOffset > 0) {
                rp.body.put("offset", iOffset);
            }
            if (iRows > 0) {
                rp.body.put("limit", iRows);
            }
            if (strId != null && !strId.isEmpty()) {
                rp.body.put("category_id", strId);
            }
            if (iGroupBy >= 0) {
                rp.body.put("group_by", iGroupBy);
            }
        } catch (JSONException jsne) {
        }

        UrlEntity strUrl = UrlManager.getInstance().getUrlById(strApi);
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
                    "API-27");

                // Status 0 parses the reply, -1 reports the server error with the HTTP status
                // code, and any other value only invalidates the listener.
                int iStatus = ResponseChecker.check(conn, sls);
                if (iStatus == 0) {
                    type = type1;
                    handleResponse(conn.getJson(), sls);
                } else if (iStatus == -1) {
                    sendFailure(conn.getJson(), conn.getStatusCode(), sls);
                } else {
                    sls.invalidate();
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
                    "API-27");

                // On a failed request, any status except 1 is reported as an error through sync; 1
                // invalidates the listener instead.
                if (ResponseChecker.check(conn, sls) != 1) {
                    sendFailure(conn.getJson(), conn.getStatusCode(), sls);
                } else {
                    sls.invalidate();
                }
            }
        }, 0);
    }
}
