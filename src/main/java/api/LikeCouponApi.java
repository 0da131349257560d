/*
 * Calls API-21 with get for a coupon id and reports a count to chooseSize or an ApiResponse to
 * notifyChange, with invalidate for other check results. Even after a 0 check, deliverCount
 * inspects the body: a result of 0 or a non-zero error is reported as a failure. deliverError uses
 * parseWithFallback and catches any exception. checkErrorResponse runs before each such failure
 * report and changes the flow only when it throws.
 */
package api;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.coupon.model.ApiResponse;
import app.coupon.model.DialogMessage;
import app.listener.SizeListener;
import app.managers.UrlManager;
import app.network.ApiCallback;
import app.network.ApiClient;
import app.network.ApiConnection;
import app.network.RequestParams;
import checker.ResponseChecker;
import analytics.AnalyticsLogger;

/**
 * Client for API-21, reporting to the SizeListener.
 */
public class LikeCouponApi {
	private void deliverCount(JSONObject json, final SizeListener listener) {
		try {
			// "result" is read first, so a missing "result" lands in the catch. When result is 0,
			// "error" is not read here.
			if (json.getInt("result") == 0 || json.getInt("error") != 0) {
				// If this throws, the catch makes the same deliverError call, so the listener is
				// told exactly once.
				checkErrorResponse(json);
				deliverError(json, -1, listener);
				return;
			}

			// count must be present and readable as an integer. Otherwise the catch reports the
			// failure with the whole body.
			int result = json.getInt("count");
			// Only JSONException is caught, so an exception thrown from chooseSize leaves this
			// method.
			listener.chooseSize(result);
		}
		catch (JSONException e) {
			// The body itself is passed on, not null, so its own error content can still reach the
			// listener.
			deliverError(json, -1, listener);
		}

	}

	/**
	 * Catches any Exception, not just JSONException, before falling back to an API-21 error.
	 */
	private void deliverError(JSONObject json, int errorCode, final SizeListener listener) {
		ApiResponse response = new ApiResponse();
		try {
			// Any exception, a runtime one included, falls back to the API-21 error with
			// errorCode, so notifyChange is always reached.
			response.parseWithFallback(json);
		} catch (Exception e) {
			response.setApiError("API-21", errorCode);
		}
		listener.notifyChange(response);
	}

	/**
	 * couponId is passed to get as the id string.
	 */
	public void likeCoupon(Context context, String couponId, final SizeListener listener) {
		ApiClient aApi = new ApiClient();
		RequestParams params = new RequestParams();

		// couponId goes to get as it is, without any check.
		aApi.get(context, UrlManager.getInstance().getUrlById("API-21"), couponId, params, new ApiCallback() {
			@Override
			public void onSuccess(ApiConnection connection) {
				AnalyticsLogger.getInstance().log(connection.getHeaders(), "API-21");
				int error = ResponseChecker.check(connection, listener);
				if (error == 0) {
					deliverCount(connection.getJson(), listener);
				} else if (error == -1) {
					deliverError(connection.getJson(), connection.getStatusCode(), listener);
				}
				else {
					listener.invalidate();
				}
			}

			@Override
			public void onFailure(ApiConnection connection) {
				AnalyticsLogger.getInstance().log(connection.getHeaders(), "API-21");
				int error = ResponseChecker.check(connection, listener);
				// On failure, every check result but 1 becomes a notifyChange error. A result of 1
				// only invalidates.
				if (error != 1) {
					deliverError(connection.getJson(), connection.getStatusCode(), listener);
				}
				else {
					listener.invalidate();
				}
			}
		}, 0);
	}

	/**
	 * Parses a DialogMessage only when "error" is 0. A missing "error" throws to the caller.
	 */
	public void checkErrorResponse(JSONObject json) throws JSONException {

		DialogMessage message = new DialogMessage();
		if (json.getInt("error") == 0) {
			message.parse(json);
		}
	}
}
