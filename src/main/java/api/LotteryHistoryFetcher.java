/*
 * Calls API-37 with put and empty params for the lottery history and delivers it to ShapeListener.
 * A 0 check parses into the LotteryHistoryList held by ArticleManager and passes it to handle. A
 * -1 check builds an ApiResponse from the body for attach, and other results call invalidate.
 * onFailure reports every result except 1 through attach. A body that passes the check but fails
 * to parse also ends in attach, without the body.
 */
package api;

import android.content.Context;

import app.card.LotteryHistoryList;
import app.coupon.model.ApiResponse;
import app.listener.ShapeListener;
import app.managers.ArticleManager;
import app.coupon.model.UrlEntity;
import app.managers.UrlManager;
import app.network.ApiCallback;
import app.network.ApiClient;
import app.network.ApiConnection;
import app.network.RequestParams;
import checker.ResponseChecker;
import analytics.AnalyticsLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state of its own. Each fetch makes its own client and params, and only ArticleManager's
 * shared list carries data between calls.
 */
public class LotteryHistoryFetcher {

    /**
     * When the body cannot be parsed, the error is tagged API-37 with the given status. The
     * listener receives the response either way.
     */
    private void handleError(JSONObject obj, int statusCode, final ShapeListener listener) {

        final ApiResponse errorResponse = new ApiResponse();
        try {
            errorResponse.parse(obj);
        } catch (JSONException e1) {
            errorResponse.setApiError("API-37", statusCode);
        }

        listener.attach(errorResponse);
    }

    private void handleResponse(JSONObject obj, final ShapeListener listener) {

        // This is the ArticleManager's shared list, so parsing writes into that object before the
        // listener gets it.
        LotteryHistoryList challengeList =
                ArticleManager.getInstance().getArticles();

        try {
            // handle runs only after parseHistories returns without a JSONException.
            challengeList.parseHistories(obj);
            listener.handle(challengeList);
        } catch (JSONException e) {
            // A parse failure is reported like a server error, with no body and status -1.
            handleError(null, -1, listener);
        }
    }

    public void fetch(Context context,
                      final ShapeListener listener) {

        ApiClient api = new ApiClient();
        RequestParams params = new RequestParams();

        // The URL is looked up by id on every fetch.
        UrlEntity url = UrlManager.getInstance().getUrlById("API-37");
        api.put(context, url, params, new ApiCallback() {

            @Override
            public void onSuccess(ApiConnection connection) {

                // Headers are logged before the check, so every response is logged whatever its
                // outcome.
                AnalyticsLogger.getInstance().log(connection.getHeaders(), "API-37");


                // A check of 0 parses the body, -1 reports an error, and any other value
                // invalidates.
                int check = ResponseChecker.check(connection, listener);
                if (check == 0) {
                    handleResponse(connection.getJson(), listener);
                }
                else if (check == -1) {
                    handleError(connection.getJson(), connection.getStatusCode(), listener);
                }
                else {
                    listener.invalidate();
                }
            }

            @Override
            public void onFailure(ApiConnection connection) {

                AnalyticsLogger.getInstance().log(connection.getHeaders(), "API-37");


                int check = ResponseChecker.check(connection, listener);
                // Here only 1 avoids an error report, whereas in onSuccess only 0 and -1 lead to a
                // parse or an error.
                if (check != 1) {
                    handleError(connection.getJson(), connection.getStatusCode(), listener);
                }
                else {
                    listener.invalidate();
                }

            }
        }, 0);
    }
}
