/*
 * Sends a GET for the "API-12" URL with the store id as the id string, and reports to a
 * WidthListener. Both callbacks log headers to AnalyticsLogger first. On a checker result of 0,
 * the body's integer result goes to count. On -1, or on any result but 1 in onFailure, the body
 * becomes an ApiResponse for unmount; the remaining results call invalidate.
 */
package api;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.coupon.model.ApiResponse;
import app.listener.WidthListener;
import app.managers.UrlManager;
import app.network.ApiCallback;
import app.network.ApiClient;
import app.network.ApiConnection;
import app.network.RequestParams;
import checker.ResponseChecker;
import analytics.AnalyticsLogger;

/**
 * Client for API-12, reporting to the WidthListener.
 */
public class RemoveFavoriteStoreApi {

	/**
	 * Passes the body's integer "result" to count(). A missing or non-integer value goes down the
	 * error path with -1.
	 */
	private void deliverCheckResult(JSONObject json, final WidthListener listener) {
		try {
			int result = json.getInt("result");
			listener.count(result);
		} catch (JSONException e) {
			// The body is not handed on: deliverError parses null, and falls back to an API-12
			// error with -1 if that throws JSONException.
			deliverError(null, -1, listener);
		}
	}
	
	private void deliverError(JSONObject json, int errorCode, final WidthListener listener) {
		ApiResponse response = new ApiResponse();
		try {
			// Only JSONException is caught; any other exception skips unmount.
			response.parse(json);
		} catch (JSONException e) {
			response.setApiError("API-12", errorCode);
		}
		listener.unmount(response);
	}

	/**
	 * storeId is passed to get as a string, so 42 becomes "42". The request params stay empty.
	 */
	public void removeFavoriteStore(Context context, int storeId, final WidthListener listener) {
		// Client and params are created per call; nothing is stored on the instance.
		ApiClient aApi = new ApiClient();
		RequestParams params = new RequestParams();
		aApi.get(context, UrlManager.getInstance().getUrlById("API-12"),
				String.valueOf(storeId), params, new ApiCallback() {
					@Override
					public void onSuccess(ApiConnection connection) {
						AnalyticsLogger.getInstance().log(connection.getHeaders(), "API-12");
						// 0 delivers the result, -1 the error body, and anything else invalidates.
						int error = ResponseChecker.check(connection, listener);
						if (error == 0) {
							deliverCheckResult(connection.getJson(), listener);
						} else if (error == -1) {
							// The HTTP status code becomes the fallback error code here.
							deliverError(connection.getJson(), connection.getStatusCode(), listener);
						}
						else {
							listener.invalidate();
						}
					}

					@Override
					public void onFailure(ApiConnection connection) {
						AnalyticsLogger.getInstance().log(connection.getHeaders(), "API-12");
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
