/*
 * Fetches the info resource through the API-13 endpoint with an empty parameter set and reports
 * the outcome to a FontListener. The callback logs the response headers and lets ResponseChecker
 * classify the connection. It then does one of three things: parses the body into a ShopList for
 * pan, turns it into an ApiResponse for rebind, or calls invalidate.
 */
package api;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.card.ShopList;
import app.coupon.model.ApiResponse;
import app.listener.FontListener;
import app.managers.UrlManager;
import app.network.ApiCallback;
import app.network.ApiClient;
import app.network.ApiConnection;
import app.network.RequestParams;
import checker.ResponseChecker;
import analytics.AnalyticsLogger;

public class InfoApi {

	private void deliverInfo(JSONObject json, final FontListener listener) {
        ShopList response = new ShopList();
		try {
			response.parseShops(json);
			listener.pan(response);
		} catch (JSONException e) {
			// A body that fails to parse as a shop list is reported as an error with no JSON and
			// code -1 instead of the HTTP status.
			deliverError(null, -1, listener);
		}
	}
	
	private void deliverError(JSONObject json, int errorCode, final FontListener listener) {
		ApiResponse response = new ApiResponse();
		try {
			response.parse(json);
		} catch (JSONException e) {
			// When the error body cannot be parsed, the error falls back to the endpoint id and
			// the given code, e.g. -1 after a shop-list parse failure.
			response.setApiError("API-13", errorCode);
		}
		listener.rebind(response);
	}

	public void getInfo(Context context, final FontListener listener) {
		ApiClient aApi = new ApiClient();
		RequestParams params = new RequestParams();
		aApi.put(context, UrlManager.getInstance().getUrlById("API-13"), params, new ApiCallback() {
			@Override
			public void onSuccess(ApiConnection connection) {
				AnalyticsLogger.getInstance().log(connection.getHeaders(), "API-13");
				int error = ResponseChecker.check(connection, listener);
				if (error == 0) {
					deliverInfo(connection.getJson(), listener);
				} else if (error == -1) {
					deliverError(connection.getJson(), connection.getStatusCode(), listener);
				}
				else {
					listener.invalidate();
				}
			}

			@Override
			public void onFailure(ApiConnection connection) {
				AnalyticsLogger.getInstance().log(connection.getHeaders(), "API-13");
				int error = ResponseChecker.check(connection, listener);
				// On transport failure, every check result except 1 becomes an error, and 1 calls
				// invalidate.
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
