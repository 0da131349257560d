/*
 * Loads topics with a PUT to the "API-16" URL, whose body holds only the filters that differ from
 * their -1 or null sentinel. getTopics saves sortType, fetchMode and context on the instance for
 * the callback. On a checker result of 0, deliverTopics parses into TopicManager's shared
 * TopicListParser, either as a further page or as a refresh. It then runs ClickHandler, loads the
 * user id, may init the SDK, and finally calls glow. Error bodies and parse failures reach
 * dispatch as an ApiResponse; other checker results call invalidate.
 */
package api;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.card.TopicListParser;
import app.coupon.model.ApiResponse;
import app.listener.RouteListener;
import app.managers.TopicManager;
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
 * Client for API-16. The fields hold per-call state that the callback reads when the answer
 * arrives.
 */
public class TopicListApi {
    /**
     * Package-private, unlike the other fields; deliverTopics passes it to ClickHandler,
     * loadUserId and initSdk.
     */
    Context context;
	private int sortType;
	private int fetchMode;

	private void deliverError(JSONObject json, int errorCode, final RouteListener listener) {
		ApiResponse response = new ApiResponse();
		try {
			response.parse(json);
		} catch (JSONException e) {
			response.setApiError("API-16", errorCode);
		}
		listener.dispatch(response);
	}

	/**
	 * The response comes from TopicManager.getTopics() and gets the stored sortType as its
	 * selectedIndex.
	 */
	private void deliverTopics(JSONObject json, final RouteListener listener) {
		TopicListParser response = TopicManager.getInstance().getTopics();
		// selectedIndex is set before parsing, so it changes even when parsing then throws.
		response.selectedIndex = sortType;
        try {
        	// fetchMode 0 parses as a further page; any other value parses as a refresh.
        	if (fetchMode==0)
        		response.parseMorePage(json);
        	else
        		response.parseRefreshResponse(json);

            // Click handling, user-id loading and SDK init run only after a successful parse and
            // before the listener is told.
            UserSession session = UserSession.getInstance();

            new ClickHandler().handle(context, session.getToken());

            // loadUserId runs before getUserId is read, so the length check sees the id just
            // loaded.
            session.loadUserId(context);
            // The SDK is initialised only when a user id was loaded.
            if (session.getUserId().length()>0) {
                new SdkFacade().initSdk(context, session.getToken());
            }

            listener.glow(response);
        } catch (JSONException e) {
			// The body is not passed on, so the fallback API-16 error carries -1 if parse(null)
			// throws.
			deliverError(null, -1, listener);
		}
	}

	public void getTopics(Context context, int offset, int limit, String query,
							int storeId, int isFavorite, int groupBy, int sortType, int fetchMode, final RouteListener listener) {
		// Stored on the instance for deliverTopics. A second call on the same instance replaces
		// them before the first answer is handled.
		this.sortType = sortType;
		this.fetchMode = fetchMode;
		this.context = context;
		ApiClient aApi = new ApiClient();
		RequestParams params = new RequestParams();
		try {
			// For example, offset 0, limit 20, query null, isFavorite 1 and the rest -1 send
			// {"offset":0,"limit":20,"is_favorite":1}; 0 is kept because only -1 is the omit
			// value.
			if (offset!=-1) {
				params.body.put("offset", offset);
			}
			if (limit!=-1) {
				params.body.put("limit", limit);
			}
			// query is sent as category_id. Null leaves it out, but an empty string is still sent.
			if (query!=null) {
				params.body.put("category_id", query);
			}
			
			if (storeId!=-1) {
				params.body.put("store_id", storeId);
			}
			if (isFavorite!=-1) {
				params.body.put("is_favorite", isFavorite);
			}
			if (groupBy!=-1) {
				params.body.put("group_by", groupBy);
			}
		} catch (JSONException e) {
			// Ignore JSON errors; the request goes out with the params put so far.
		}
		aApi.put(context, UrlManager.getInstance().getUrlById("API-16"), params, new ApiCallback() {
			@Override
			public void onSuccess(ApiConnection connection) {
				AnalyticsLogger.getInstance().log(connection.getHeaders(), "API-16");
				// 0 parses the topics, -1 reports the error body, and anything else invalidates.
				int error = ResponseChecker.check(connection, listener);
				if (error == 0) {
					deliverTopics(connection.getJson(), listener);
				} else if (error == -1) {
					// The HTTP status code is the fallback error code here.
					deliverError(connection.getJson(), connection.getStatusCode(), listener);
				} 
				else {
					listener.invalidate();
				}
			}

			@Override
			public void onFailure(ApiConnection connection) {
				AnalyticsLogger.getInstance().log(connection.getHeaders(), "API-16");
				int error = ResponseChecker.check(connection, listener);
				if (error != 1) {
					deliverError(connection.getJson(), connection.getStatusCode(), listener);
				}
				else {
					listener.invalidate();
				}
			}
		}, 0);
	}
}
