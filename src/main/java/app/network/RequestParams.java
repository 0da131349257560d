/*
 * Holds one request's method, URL, JSON body and callback; the body starts as an empty JSONObject.
 */
package app.network;

import org.json.JSONObject;

public class RequestParams {

	public String method;
	public String url;
	public JSONObject body;
	public ApiCallback callback;

	public RequestParams() {
		body = new JSONObject();
	}
}
