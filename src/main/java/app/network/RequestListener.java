/*
 * Callbacks that HttpRequest invokes on the main thread at start, per chunk, and on completion.
 */
package app.network;

public interface RequestListener {
	void onStart(HttpRequest r);
	void onFinish(HttpRequest r);
	void onProgress(HttpRequest r, int expectedBytes, int bytesReceived);
}
