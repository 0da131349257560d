/*
 * Requests the topic list from the endpoint registered as API-04, with with_unload_contents set to
 * true, and delivers it to a GroupListener. The callbacks follow the usual ResponseChecker
 * branching to handleResponse, handleError or invalidate. A successful parse fills the
 * TopicListParser obtained from TopicManager, then runs user-session follow-up work before draw is
 * called.
 */
package api;

import android.content.Context;

import app.card.TopicListParser;
import app.coupon.model.ApiResponse;
import app.listener.GroupListener;
import app.managers.TopicManager;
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

import org.json.JSONException;
import org.json.JSONObject;

public class UnloadContentsFetcher {

    Context context;

    public void fetch(final Context context, final GroupListener listener) {

        ApiClient api = new ApiClient();
        RequestParams params = new RequestParams();
        // Kept in a field because handleResponse runs later from the callback and needs the
        // context for ClickHandler, loading the user id and SDK setup.
        this.context = context;

        try {
            params.body.put("with_unload_contents", true);
        } catch (JSONException e) {
        }

        UrlEntity url = UrlManager.getInstance().getUrlById("API-04");

        api.put(context, url, params, new ApiCallback() {
            @Override
            public void onSuccess(ApiConnection connection) {

                AnalyticsLogger.getInstance().log(connection.getHeaders(), "API-04");

                int check = ResponseChecker.check(connection, listener);
                if (check == 0) {
                    handleResponse(connection.getJson(), listener);
                }
                else if (check == -1) {
                    handleError(connection.getJson(), connection.getStatusCode(), listener);
                }
                else if (check == 1) {
                    listener.invalidate();
                }

            }

            @Override
            public void onFailure(ApiConnection connection) {

                AnalyticsLogger.getInstance().log(connection.getHeaders(), "API-04");

                int check = ResponseChecker.check(connection, listener);
                if (check != 1) {
                    handleError(connection.getJson(), connection.getStatusCode(), listener);
                } else {
                    listener.invalidate();
                }
            }
        }, 0);
    }

    public void handleError(JSONObject obj, int statusCode, final GroupListener listener) {

        final ApiResponse errorResponse = new ApiResponse();
        try {
            errorResponse.parse(obj);
        } catch (JSONException e1) {
            errorResponse.setApiError("API-04", statusCode);
        }

        listener.arrange(errorResponse);
    }

    public void handleResponse(JSONObject obj, final GroupListener listener) {

        // The parser comes from TopicManager, and this same object is the one later passed to
        // draw.
        TopicListParser topicList = TopicManager.getInstance().getTopics();

        try {
            topicList.parseFullResponse(obj);

            UserSession userSession = UserSession.getInstance();
            new ClickHandler().handle(context, userSession.getToken());
            // loadUserId must run before getUserId is read; the SDK is initialised with the token
            // only when a non-empty user id is then found.
            userSession.loadUserId(context);

            if (userSession.getUserId().length() > 0) {
                new SdkFacade().initSdk(context, userSession.getToken());
            }
            listener.draw(topicList);
        } catch (JSONException e) {
            // A JSONException from parsing skips the session steps and draw; the listener gets
            // arrange with an error of status -1 instead.
            handleError(null, -1, listener);
        }
    }
}
