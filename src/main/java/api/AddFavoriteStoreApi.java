/*
 * Calls API-11 with get, passing the store id as the id string and empty params, then routes the
 * reply by ResponseChecker.check. A 0 check passes the body's integer result to index. A -1 check
 * turns the body into an ApiResponse for mount, and other results call invalidate. onFailure sends
 * every result except 1 to mount. Headers are logged to AnalyticsLogger before the check in both
 * callbacks.
 */
package api;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.coupon.model.ApiResponse;
import app.listener.OpacityListener;
import app.managers.UrlManager;
import app.network.ApiCallback;
import app.network.ApiClient;
import app.network.ApiConnection;
import app.network.RequestParams;
import checker.ResponseChecker;
import analytics.AnalyticsLogger;

/**
 * Client for API-11, reporting to the OpacityListener.
 */
public class AddFavoriteStoreApi {

	/**
	 * Passes the body's integer "result" to index(). A missing or non-integer value goes down the
	 * error path with -1.
	 */
	private void deliverStatus(JSONObject json, final OpacityListener listener) {
		try {
			// JSONObject.getInt also accepts a numeric string, so a "result" of "1" is read as 1.
			int result = json.getInt("result");
			listener.index(result);
		} catch (JSONException e) {
			// The body is dropped here: deliverError receives null and code -1.
			deliverError(null, -1, listener);
		}
	}
	
	private void deliverError(JSONObject json, int errorCode, final OpacityListener listener) {
		ApiResponse response = new ApiResponse();
		try {
			// Only a JSONException from parse swaps in the API-11 error with errorCode, so mount
			// is called once either way.
			response.parse(json);
		} catch (JSONException e) {
			response.setApiError("API-11", errorCode);
		}
		listener.mount(response);
	}

	/**
	 * storeId is passed to get as a string, so 42 becomes "42". The request params stay empty.
	 */
	public void addFavoriteStore(Context context, int storeId, final OpacityListener listener) {
		ApiClient aApi = new ApiClient();
		RequestParams params = new RequestParams();
		// The store id travels as the id string, not in params.
		aApi.get(context, UrlManager.getInstance().getUrlById("API-11"),
				String.valueOf(storeId), params, new ApiCallback() {
					@Override
					public void onSuccess(ApiConnection connection) {
						AnalyticsLogger.getInstance().log(connection.getHeaders(), "API-11");
						// 0 delivers the status, -1 the error body, and anything else invalidates.
						int error = ResponseChecker.check(connection, listener);
						if (error == 0) {
							deliverStatus(connection.getJson(), listener);
						} else if (error == -1) {
							deliverError(connection.getJson(), connection.getStatusCode(), listener);
						}
						else {
							listener.invalidate();
						}
					}

					@Override
					public void onFailure(ApiConnection connection) {
						AnalyticsLogger.getInstance().log(connection.getHeaders(), "API-11");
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
