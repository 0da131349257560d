/*
 * Calls API-14 with get, passing the topic id as the id string and, unless it is -1, as topic_id
 * in the body, then routes the reply by ResponseChecker.check. A 0 check parses into the
 * CountResponse held by TopicManager and passes it to fill. A -1 check turns the body into an
 * ApiResponse for detect, and other results call invalidate. Headers go to AnalyticsLogger before
 * the check in both callbacks.
 */
package api;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.coupon.model.ApiResponse;
import app.coupon.model.CountResponse;
import app.listener.MarkerListener;
import app.managers.TopicManager;
import app.managers.UrlManager;
import app.network.ApiCallback;
import app.network.ApiClient;
import app.network.ApiConnection;
import app.network.RequestParams;
import checker.ResponseChecker;
import analytics.AnalyticsLogger;

/**
 * Client for API-14, reporting to the MarkerListener.
 */
public class LikeTopicApi {

	/**
	 * Parses into whatever TopicManager.getFilters() returns, and the listener receives that same
	 * object.
	 */
	private void deliverTopic(JSONObject json, final MarkerListener listener) {
		CountResponse response = TopicManager.getInstance().getFilters();
		try {
			response.parse(json);
			listener.fill(response);
		} catch (JSONException e) {
			// The reply body is not passed on: detect gets a response built from null with code
			// -1.
			deliverError(null, -1, listener);
		}
	}
	
	private void deliverError(JSONObject json, int errorCode, final MarkerListener listener) {
		ApiResponse response = new ApiResponse();
		try {
			// Only a JSONException from parse swaps in the API-14 error with errorCode, so detect
			// is called once either way.
			response.parse(json);
		} catch (JSONException e) {
			response.setApiError("API-14", errorCode);
		}
		listener.detect(response);
	}

	/**
	 * A topicId of -1 leaves topic_id out of the body. String.valueOf still hands "-1" to get, so
	 * the id string is passed either way.
	 */
	public void likeTopic(Context context, int topicId, final MarkerListener listener) {
		ApiClient aApi = new ApiClient();
		RequestParams params = new RequestParams();
		try {
			if (topicId!=-1) {
				// Example: topicId 7 puts topic_id 7 in the body and passes "7" to get. 0 is sent
				// too, since only -1 is skipped.
				params.body.put("topic_id", topicId);
			}
		} catch (JSONException e) {
			// Ignore JSON errors; the request goes out without the param.
		}
		aApi.get(context, UrlManager.getInstance().getUrlById("API-14"), String.valueOf(topicId), params, new ApiCallback() {
			@Override
			public void onSuccess(ApiConnection connection) {
				AnalyticsLogger.getInstance().log(connection.getHeaders(), "API-14");
				// 0 parses the filters, -1 reports the error body, and anything else invalidates.
				int error = ResponseChecker.check(connection, listener);
				if (error == 0) {
					deliverTopic(connection.getJson(), listener);
				} else if (error == -1) {
					deliverError(connection.getJson(), connection.getStatusCode(), listener);
				} 
				else {
					listener.invalidate();
				}
			}

			@Override
			public void onFailure(ApiConnection connection) {
				AnalyticsLogger.getInstance().log(connection.getHeaders(), "API-14");
				int error = ResponseChecker.check(connection, listener);
				// On failure, every result except 1 is reported as an error.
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
