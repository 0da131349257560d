/*
 * A single callback that carries a message number and its Bundle.
 */
package app.web.message;

import android.os.Bundle;

/**
 * Receives the messages of a web page's Connector: what says which, data goes with it.
 */
public interface MessageListener {
    void onMessage(int what, Bundle data);
}
