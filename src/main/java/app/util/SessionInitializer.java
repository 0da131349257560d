/*
 * Starts a server-time fetch by handing the context and listener to the ServerTimeFetcher made at
 * construction.
 */
package app.util;

import android.content.Context;

import api.ServerTimeFetcher;

import app.listener.FocusListener;

public class SessionInitializer {

	private ServerTimeFetcher timeFetcher;

	public SessionInitializer() {
		timeFetcher = new ServerTimeFetcher();
	}

	public void init(Context ctx, FocusListener listener) {
		timeFetcher.fetchTime(ctx, listener);
	}
}
