/*
 * Turns a UrlEntity plus RequestParams into a call on one shared ApiConnection. The HTTP verb
 * always comes from entity.getMethod(), so the Java method only chooses the header set and the
 * URL: post uses plain headers, while the others use auth headers and append path. Each send
 * resets the connection, so a new call on the same client cancels one still in flight.
 */
package app.network;

import android.content.Context;

import app.coupon.model.UrlEntity;

public class ApiClient
{

	ApiConnection connection;

	public ApiClient()
	{
		connection = new ApiConnection();
	};

	public void post(Context ctx, UrlEntity entity, RequestParams params, ApiCallback onSuccess)
	{
		this.prepare(entity, null, params);
		// The caller's callback goes in the error slot, and the per-verb senders copy that slot
		// into params.callback, so this one callback receives both onSuccess and onFailure.
		connection.send(ctx, entity.getMethod(), entity.getUrl(), params.body, null, onSuccess);
	};

	public void put(Context ctx, UrlEntity entity, RequestParams params, ApiCallback onSuccess, int retry)
	{
		this.prepare(entity, null, params);
		connection.sendWithRetry(ctx, entity.getMethod(), entity.getUrl(), params.body, null, onSuccess, retry);
	};

	public void get(Context ctx, UrlEntity entity, String path, RequestParams params, ApiCallback onSuccess, int retry)
	{
		this.prepare(entity, path, params);
		connection.sendWithRetry(ctx, entity.getMethod(), entity.getUrl() + path, params.body, null, onSuccess, retry);
	};

	public void getPaged(Context ctx, UrlEntity entity, RequestParams params, String path, ApiCallback onSuccess, int retry)
	{
		this.prepare(entity, path, params);
		connection.sendWithRetry(ctx, entity.getMethod(), entity.getUrl() + path, params.body, null, onSuccess, retry);
	};

	private void prepare(UrlEntity entity, String query, RequestParams params)
	{

	};
}
