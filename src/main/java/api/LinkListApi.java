/*
 * Fetches API-19 with put and empty params and hands the result to BorderListener. keep gets a
 * parsed LinkList, observe gets an ApiResponse error, and other check results call invalidate.
 * Headers are passed to AnalyticsLogger before the check in both callbacks. A 0 check whose body
 * then fails to parse still ends in observe, with the same body passed on.
 */
package api;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.card.LinkList;
import app.coupon.model.ApiResponse;
import app.listener.BorderListener;
import app.managers.UrlManager;
import app.network.ApiCallback;
import app.network.ApiClient;
import app.network.ApiConnection;
import app.network.RequestParams;
import checker.ResponseChecker;
import analytics.AnalyticsLogger;

/**
 * Client for API-19, reporting to the BorderListener.
 */
public class LinkListApi {

	/**
	 * On a parse failure, the same body is handed to deliverError, which parses it again as an
	 * error. If that also throws, the code is -1.
	 */
	private void deliverLinks(JSONObject json,final BorderListener listener) {
		// A new LinkList is made for every reply, unlike the clients that fill an object held by a
		// manager.
		LinkList response = new LinkList();
		try {
			response.parseLinks(json);
			listener.keep(response);
		} catch (JSONException e) {
			deliverError(json,-1, listener);
		}
	}

	private void deliverError(JSONObject json, int errorCode,final BorderListener listener) {
		ApiResponse response = new ApiResponse();
		try {
			// Only a JSONException switches to the API-19 error with errorCode, so observe is
			// called once either way.
			response.parse(json);
		} catch (JSONException e) {
			response.setApiError("API-19", errorCode);
		}
		listener.observe(response);
	}

	public void getLinks(Context context,final BorderListener listener) {
		ApiClient aApi = new ApiClient();
		RequestParams params = new RequestParams();
		// Sent as a put with empty params.
		aApi.put(context, UrlManager.getInstance().getUrlById("API-19"), params, new ApiCallback() {
			@Override
			public void onSuccess(ApiConnection connection) {
				AnalyticsLogger.getInstance().log(connection.getHeaders(), "API-19");
				// 0 parses the link list, -1 reports the error body, and anything else
				// invalidates.
				int error = ResponseChecker.check(connection, listener);
				if (error == 0) {
					deliverLinks(connection.getJson(),listener);
				} else if (error == -1) {
					deliverError(connection.getJson(), connection.getStatusCode(),listener);
				} 
				else {
					listener.invalidate();
				}
			}

			@Override
			public void onFailure(ApiConnection connection) {
				AnalyticsLogger.getInstance().log(connection.getHeaders(), "API-19");
				int error = ResponseChecker.check(connection, listener);
				// Every check result except 1 goes to observe. A result of 1 only invalidates.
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
