/*
 * Receives the outcome of one request, with the finished ApiConnection passed back for reading the
 * response.
 */
package app.network;

public interface ApiCallback {
	void onSuccess(ApiConnection c);
	void onFailure(ApiConnection c);
}
