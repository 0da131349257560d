/*
 * Forwards numbered messages and their Bundle to a MessageListener, posting each delivery onto the
 * activity's UI thread with runOnUiThread.
 */
package app.web.connector;

import android.app.Activity;
import android.os.Bundle;

import app.web.message.MessageListener;

/**
 * The channel from a web page's helpers to the page: it hands each message to the listener on the
 * activity's main thread. Messages sent before a listener is set are dropped.
 */
public class Connector {
    private final Activity activity;
    private MessageListener listener;

    public Connector(Activity activity) {
        this.activity = activity;
    }

    public void setListener(MessageListener listener) {
        this.listener = listener;
    }

    public void send(final int what, final Bundle data) {
        // The listener is read once here, so a later setListener call does not redirect a message
        // that is already posted.
        final MessageListener target = listener;
        if (target == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                target.onMessage(what, data);
            }
        });
    }
}
