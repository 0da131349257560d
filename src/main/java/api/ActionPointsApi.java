/*
 * Sends an API-18 request with put, with a JSON body holding type and, when set, the page and
 * coupon ids, then routes the reply by ResponseChecker.check. A 0 check fills the LotteryResponse
 * held by FavoriteManager and passes it to extend. A -1 check builds an ApiResponse from the body,
 * or a local API-18 error with the HTTP status, and passes it to emit. Other results call
 * invalidate. Each reply's headers go to AnalyticsLogger first, so its cookies are stored before
 * any listener call.
 */
package api;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.coupon.model.ApiResponse;
import app.listener.ShadowListener;
import app.managers.FavoriteManager;
import app.managers.UrlManager;
import app.network.ApiCallback;
import app.network.ApiClient;
import app.network.ApiConnection;
import app.network.RequestParams;
import app.card.LotteryResponse;
import checker.ResponseChecker;
import analytics.AnalyticsLogger;

/**
 * Client for API-18, reporting to the ShadowListener.
 */
public class ActionPointsApi {

	/**
	 * Parses into whatever FavoriteManager.getFavorites() returns, and the listener receives that
	 * same object.
	 */
	private void deliverPoints(JSONObject json, final ShadowListener listener) {
		LotteryResponse response = FavoriteManager.getInstance().getFavorites();
		try {
			response.parseInfo(json);
			listener.extend(response);
		} catch (JSONException e) {
			// The reply body is not passed on: deliverError gets null and code -1 instead.
			deliverError(null, -1, listener);
		}
	}
	
	private void deliverError(JSONObject json, int errorCode, final ShadowListener listener) {
		// parse reads the body's own error. Only a JSONException swaps in the API-18 tag with
		// errorCode, and emit is called once either way.
		ApiResponse response = new ApiResponse();
		try {
			response.parse(json);
		} catch (JSONException e) {
			response.setApiError("API-18", errorCode);
		}
		listener.emit(response);
	}

	public void sendAction(Context context, int type, int pageId, int couponId, final ShadowListener listener) {
		ApiClient aApi = new ApiClient();
		// All the puts share one try, so a JSONException on one of them also skips the puts after
		// it.
		RequestParams params = new RequestParams();
		try {
			// "type" is always sent, even when it is -1.
			params.body.put("type", type);
			if (pageId!=-1) {
				// Only -1 leaves page_id out. Any other value, including 0, is sent.
				params.body.put("page_id", pageId);
			}
			// Only positive values are sent, as coupon_id; 0 and negatives are left out.
			if (couponId>0) {
				params.body.put("coupon_id", couponId);
			}
		} catch (JSONException e) {
			// Ignore JSON errors; the request goes out with the params put so far.
		}
		// The request always goes out, even if building the body stopped early.
		aApi.put(context, UrlManager.getInstance().getUrlById("API-18"), params, new ApiCallback() {
			@Override
			public void onSuccess(ApiConnection connection) {
				AnalyticsLogger.getInstance().log(connection.getHeaders(), "API-18");
				// 0 parses the points, -1 reports the error body, and anything else invalidates.
				int error = ResponseChecker.check(connection, listener);
				if (error == 0) {
					deliverPoints(connection.getJson(), listener);
				} else if (error == -1) {
					deliverError(connection.getJson(), connection.getStatusCode(), listener);
				} 
				else {
					listener.invalidate();
				}
			}

			@Override
			public void onFailure(ApiConnection connection) {
				AnalyticsLogger.getInstance().log(connection.getHeaders(), "API-18");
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
