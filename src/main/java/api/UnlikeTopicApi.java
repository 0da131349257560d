/*
 * Unlikes a topic through getPaged on the "API-15" URL, and reports to a LineListener. The topic
 * id is sent both as topic_id in the body and as the id string. After ResponseChecker.check, a 0
 * parses the body into TopicManager's shared CountResponse and passes it to flush. A -1, or on
 * failure anything but 1, sends validate an ApiResponse; other values call invalidate.
 */
package api;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.coupon.model.ApiResponse;
import app.coupon.model.CountResponse;
import app.listener.LineListener;
import app.managers.TopicManager;
import app.managers.UrlManager;
import app.network.ApiCallback;
import app.network.ApiClient;
import app.network.ApiConnection;
import app.network.RequestParams;
import checker.ResponseChecker;
import analytics.AnalyticsLogger;

/**
 * Client for API-15, reporting to the LineListener.
 */
public class UnlikeTopicApi {

	/**
	 * Parses into whatever TopicManager.getFilters() returns, and the listener receives that same
	 * object.
	 */
	private void deliverCount(JSONObject json, final LineListener listener) {
		CountResponse response = TopicManager.getInstance().getFilters();
		try {
			response.parse(json);
			listener.flush(response);
		} catch (JSONException e) {
			// The body is dropped and null is passed, so the fallback API-15 error with -1 applies
			// if parse(null) throws.
			deliverError(null, -1, listener);
		}
	}
	
	private void deliverError(JSONObject json, int errorCode, final LineListener listener) {
		ApiResponse response = new ApiResponse();
		try {
			// Only JSONException is caught; other exceptions skip validate.
			response.parse(json);
		} catch (JSONException e) {
			response.setApiError("API-15", errorCode);
		}
		listener.validate(response);
	}

	/**
	 * A topicId of -1 leaves topic_id out of the body, but "-1" is still passed as the id string.
	 */
	public void unlikeTopic(Context context, int topicId, final LineListener listener) {
		// Client and params are made per call, so the instance keeps no state.
		ApiClient aApi = new ApiClient();
		RequestParams params = new RequestParams();
		try {
			if (topicId!=-1) {
				// For example, topicId 5 sends {"topic_id":5} with the id string "5".
				params.body.put("topic_id", topicId);
			}
		} catch (JSONException e) {
			// Ignore JSON errors; the request goes out without the param.
		}
		// getPaged takes params before the id string, the reverse of the get calls elsewhere.
		aApi.getPaged(context, UrlManager.getInstance().getUrlById("API-15"), params, String.valueOf(topicId), new ApiCallback() {
			@Override
			public void onSuccess(ApiConnection connection) {
				AnalyticsLogger.getInstance().log(connection.getHeaders(), "API-15");
				// 0 parses the count, -1 reports the error body, and anything else invalidates.
				int error = ResponseChecker.check(connection, listener);
				if (error == 0) {
					deliverCount(connection.getJson(), listener);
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
				AnalyticsLogger.getInstance().log(connection.getHeaders(), "API-15");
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
