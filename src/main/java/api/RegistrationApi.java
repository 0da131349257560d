/*
 * Sends a registration update to the API-09 endpoint and reports the result to a StyleListener.
 * requestRegistration builds a JSON body from an optional column list and a registered state. Its
 * callback logs headers and classifies the connection with ResponseChecker. It then hands a
 * CardListResponse to layout, hands an ApiResponse to load, or calls invalidate.
 */
package api;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.card.CardListResponse;
import app.coupon.model.ApiResponse;
import app.listener.StyleListener;
import app.managers.UrlManager;
import app.network.ApiCallback;
import app.network.ApiClient;
import app.network.ApiConnection;
import app.network.RequestParams;
import checker.ResponseChecker;
import analytics.AnalyticsLogger;

public class RegistrationApi {

	private void deliverResult(JSONObject json, final StyleListener listener) {
		CardListResponse response = new CardListResponse();
		try {
			response.parseCards(json);
			listener.layout(response);
		} catch (JSONException e) {
			// A card list that fails to parse is reported as an error with no JSON and code -1
			// rather than the HTTP status.
			deliverError(null, -1, listener);
		}
	}
	
	private void deliverError(JSONObject json, int errorCode, final StyleListener listener) {
		ApiResponse response = new ApiResponse();
		try {
			response.parse(json);
		} catch (JSONException e) {
			// If the error body itself cannot be parsed, the response carries the endpoint id and
			// the passed code.
			response.setApiError("API-09", errorCode);
		}
		listener.load(response);
	}
	
	public void requestRegistration(Context context, JSONArray lstMajors, int state, final StyleListener listener) {
		ApiClient aApi = new ApiClient();
		RequestParams params = new RequestParams();
		try {
			// A null lstMajors leaves the columns key out of the body entirely, while registered
			// is sent either way.
			if (lstMajors != null) {
				params.body.put("columns", lstMajors);
			}
			params.body.put("registered", state);
		} catch (JSONException e) {
			// Ignore JSON errors; the request goes out with the params put so far.
		}
		aApi.put(context, UrlManager.getInstance().getUrlById("API-09"), params, new ApiCallback() {
			@Override
			public void onSuccess(ApiConnection connection) {
				AnalyticsLogger.getInstance().log(connection.getHeaders(), "API-09");
				int error = ResponseChecker.check(connection, listener);
				if (error == 0) {
					deliverResult(connection.getJson(), listener);
				} else if (error == -1) {
					deliverError(connection.getJson(), connection.getStatusCode(), listener);
				} 
				else {
					listener.invalidate();
				}
			}
			@Override
			public void onFailure(ApiConnection connection) {
				AnalyticsLogger.getInstance().log(connection.getHeaders(), "API-09");
				int error = ResponseChecker.check(connection, listener);
				// On transport failure only a check result of 1 invalidates; every other result,
				// including 0, is reported as an error.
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
