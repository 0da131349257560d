/*
 * Sends one JSON request at a time through HttpRequest and reports the result to an ApiCallback.
 * send and sendWithRetry pick a per-verb sender by method string. Each sender resets the previous
 * request, builds a fresh HttpRequest with this object as listener, adds plain or auth headers,
 * and stores the params in pending. When the request finishes, onFinish checks the transport state
 * and the JSON error field, then calls the pending callback, which can read status, headers and
 * body back from this connection.
 */
package app.network;

import android.content.Context;
import android.net.Uri;

import analytics.AnalyticsLogger;
import app.managers.UserSession;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiConnection implements RequestListener {

	/**
	 * The only live request; each sender replaces it, and getStatusCode, getHeaders and getJson
	 * read it after completion.
	 */
	private HttpRequest connection;
	/**
	 * Params of the request in flight; null after reset, which makes onFinish ignore any result.
	 */
	private RequestParams pending;

	public void send(Context ctx, String method, String url, JSONObject body, ApiCallback success, ApiCallback error)
	{
		RequestParams params = new RequestParams();
		params.method = new String(method);
		params.url = new String(url);
		params.body = body;
		params.callback = success;

		// Verb strings are compared case-sensitively, so "get" or "PATCH" falls through to the
		// final GET branch.
		if (method.equals("GET")) {
			this.get(ctx, url, params, error);
		} else if (method.equals("POST")) {
			this.post(ctx, url, params, error);
		} else if (method.equals("DELETE")) {
			this.delete(ctx, url, params, error);
		} else if (method.equals("PUT")) {
			this.put(ctx, url, params, error);
		} else {
			this.get(ctx, url, params, error);
		}
	};

	public void sendWithRetry (Context ctx, String method, String url, JSONObject body, ApiCallback success, ApiCallback error, int tries)
	{
		RequestParams params = new RequestParams();
		params.method = new String(method);
		params.url = new String(url);
		params.body = body;
		params.callback = success;

		if (method.equals("GET")) {
			this.getWithAuth(ctx, url, params, error, tries);
		} else if (method.equals("POST")) {
			this.postWithAuth(ctx, url, params, error, tries);
		} else if (method.equals("DELETE")) {
			this.deleteWithAuth(ctx, url, params, error, tries);
		} else if (method.equals("PUT")) {
			this.putWithAuth(ctx, url, params, error, tries);
		} else {
			// An unknown verb here still goes out through plain get, so it carries addHeaders
			// instead of the auth headers.
			this.get(ctx, url, params, error);
		}
	};

	public void delete(Context ctx, String url, RequestParams params, ApiCallback callback)
	{
		// Cancels the previous HttpRequest and clears pending before the new one is built, so only
		// one request per connection is ever in flight.
		this.reset();

		connection = new HttpRequest(ctx);
		connection.setListener(this);
		this.addHeaders(connection);

		params.callback = callback;
		params.method = "DELETE";
		params.url = url;

		// A DELETE body is written as the request body; HttpRequest sends DELETE as a POST with an
		// override header.
		String body = (params.body != null) ? params.body.toString() : "";

		// pending must be set before send so that onFinish can find the callback.
		pending = params;
		connection.setMethod("DELETE");
		connection.send(params.url, body);
	};

	public void deleteWithAuth(Context ctx, String url, RequestParams params, ApiCallback callback, int tries)
	{
		this.reset();

		connection = new HttpRequest(ctx);
		connection.setListener(this);
		this.addAuthHeaders(connection);

		params.callback = callback;
		params.method = "DELETE";
		params.url = url;

		String body = (params.body != null) ? params.body.toString() : "";

		pending = params;
		connection.setMethod("DELETE");
		connection.send(params.url, body);
	};

	public void get(Context ctx, String url, RequestParams params, ApiCallback callback)
	{
		this.reset();

		connection = new HttpRequest(ctx);
		connection.setListener(this);
		this.addHeaders(connection);

		params.callback = callback;
		params.method = "GET";
		params.url = url;

		// For GET the JSON body becomes a query string that HttpRequest appends after "?"; an
		// empty object adds nothing.
		String body = (params.body != null) ? this.toQueryString(params.body) : "";

		pending = params;
		connection.setMethod("GET");
		connection.send(params.url, body);
	};

	public void getWithAuth(Context ctx, String url, RequestParams params, ApiCallback callback, int limit)
	{
		this.reset();

		connection = new HttpRequest(ctx);
		connection.setListener(this);
		this.addAuthHeaders(connection);

		params.callback = callback;
		params.method = "GET";
		params.url = url;

		String body = (params.body != null) ? this.toQueryString(params.body) : "";

		pending = params;
		connection.setMethod("GET");
		connection.send(params.url, body);
	};

	public void post(Context ctx, String url, RequestParams params, ApiCallback callback)
	{
		this.reset();

		connection = new HttpRequest(ctx);
		connection.setListener(this);
		this.addHeaders(connection);

		params.callback = callback;
		params.method = "POST";
		params.url = url;

		String body = (params.body != null) ? params.body.toString() : "";

		pending = params;
		connection.setMethod("POST");
		connection.send(params.url, body);
	};

	public void postWithAuth(Context ctx, String url, RequestParams params, ApiCallback callback, int limit)
	{
		this.reset();

		connection = new HttpRequest(ctx);
		connection.setListener(this);
		this.addAuthHeaders(connection);

		params.callback = callback;
		params.method = "POST";
		params.url = url;

		String body = (params.body != null) ? params.body.toString() : "";

		pending = params;
		connection.setMethod("POST");
		connection.send(params.url, body);
	};

	public void put(Context ctx, String url, RequestParams params, ApiCallback callback)
	{
		this.reset();

		connection = new HttpRequest(ctx);
		connection.setListener(this);
		this.addHeaders(connection);

		params.callback = callback;
		params.method = "PUT";
		params.url = url;

		String body = (params.body != null) ? params.body.toString() : "";

		pending = params;
		connection.setMethod("PUT");
		connection.send(params.url, body);
	};

	public void putWithAuth(Context ctx, String url, RequestParams params, ApiCallback callback, int limit)
	{
		this.reset();

		connection = new HttpRequest(ctx);
		connection.setListener(this);
		this.addAuthHeaders(connection);

		params.callback = callback;
		params.method = "PUT";
		params.url = url;

		String body = (params.body != null) ? params.body.toString() : "";

		pending = params;
		connection.setMethod("PUT");
		connection.send(params.url, body);
	};

	public int getStatusCode()
	{
		// Reads the field directly: 0 until a response arrives, and it needs a connection that
		// reset has not nulled.
		return this.connection.responseCode;
	};

	public Map<String, List<String>> getHeaders()
	{
		// An empty body yields null here even when the server sent headers, for example on a 204
		// or on any non-2xx response.
		if (this.connection.getLength() <= 0) {
			return null;
		};

		return this.connection.getHeaders();

	};

	public JSONObject getJson()
	{
		// Bytes are decoded with the platform default charset; a body that is not a JSON object
		// gives null.
		if (this.connection.getLength() <= 0) return null;

		try {
			String jsonstr = new String( this.connection.getBytes() );
			return new JSONObject(jsonstr);
		} catch (Exception e) {
			return null;
		}
	};

	/**
	 * Keys and values are URL-encoded. Pairs follow the key iterator's order, and a value that
	 * getString cannot read becomes empty.
	 */
	public String toQueryString(JSONObject obj)
	{
		// Example: {"page":1,"q":"a b"} yields page=1&q=a%20b. An empty object yields an empty
		// string, and i only decides whether to prepend "&".
		Iterator<String> iterator = obj.keys();
		String param = "";
		String value;

		int i;
		for (i=0; iterator.hasNext(); i++) {
			String key = iterator.next();
			if (i > 0) param = param + "&";

			value = "";
			try {
				value = obj.getString(key);
			} catch (JSONException e) {
			}

			param = param + Uri.encode(key) + "=" + Uri.encode(value);
		};

		return param;

	};

	/**
	 * Runs on the main thread from HttpRequest's task. Success needs a non-empty 2xx body, state 2
	 * and a JSON object whose error is 0: a 200 with {"error":0} calls onSuccess, while a 200 with
	 * {"data":1} or an empty 204 calls onFailure.
	 */
	@Override
	public void onFinish(HttpRequest r)
	{
		// A result that arrives after reset has no pending params and is dropped.
		if (pending == null) return;

		boolean fail = false;

		if (r.getLength() == 0) fail = true;
		if (r.getResponseCode() < 200) fail = true;
		if (r.getResponseCode() >= 300) fail = true;
		if (r.getState() != 2) fail = true;

		if (fail)
		{
			pending.callback.onFailure(this);
			return;
		}

		JSONObject response = getJson();
		if (response == null)
		{
			pending.callback.onFailure(this);
			return;
		}

		// Exceptions thrown inside the callbacks are caught here and discarded.
		try {
			if (!response.has("error")) {
				pending.callback.onFailure(this);
				return;
			};
			// An error field of 0 means success; any other value, numeric or not, means failure.
			if (response.optInt("error", -1) == 0) {
				pending.callback.onSuccess(this);
			} else {
				pending.callback.onFailure(this);
			};
		} catch (Exception ex) { };

	};

	@Override
	public void onProgress(HttpRequest r, int expect, int curr) { };

	@Override
	public void onStart(HttpRequest r) { };

	public void reset()
	{
		// pending is cleared before cancelling, so a late onFinish from the old request is
		// ignored.
		pending = null;
		if (connection != null) connection.cancel();
		connection = null;
	};

	protected void addHeaders(HttpRequest req)
	{
		// The same fixed headers are repeated in addAuthHeaders, so a change here must be mirrored
		// there.
		req.addHeader("Cookie", AnalyticsLogger.getInstance().getCookie());

		req.addHeader("X-Pridatia-Device", "2");
		req.addHeader("X-Pridatia-Version", "1.1");
		req.addHeader("X-Pridatia-Lang", "ja");
		req.addHeader("X-Pridatia-Key", "YOUR_API_KEY");

	};

	protected void addAuthHeaders(HttpRequest req)
	{
		UserSession session = UserSession.getInstance();
		// The device id is read with the request's own context, so req must have been built with
		// one.
		String uid = session.getUuid(req.context);

		req.addHeader("Cookie", AnalyticsLogger.getInstance().getCookie());

		req.addHeader("X-Pridatia-Device", "2");
		req.addHeader("X-Pridatia-Version", "1.1");
		req.addHeader("X-Pridatia-Lang", "ja");
		req.addHeader("X-Pridatia-DeviceId", uid);
		req.addHeader("X-Pridatia-Key", "YOUR_API_KEY");

		String authToken = session.getHashedKey();
		// getHashedKey must not return null. With an empty token the request goes out without
		// Authorization.
		if (!(authToken.length() > 0)) return;

		req.addHeader("Authorization", "Bearer " + authToken);

	};
}
