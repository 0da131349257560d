/*
 * Two activity events that a web page reacts to, each delivered with the Bundle that came with its
 * message.
 */
package callback;

import android.os.Bundle;

/**
 * A web page told of its activity by WebViewBridge: message 2 when the activity is started, message
 * 6 when it saves its state, i.e. the page is put away (see app.web.connector.ActivityTracker).
 */
public interface ViewCallback {
    void onActivityStarted(Bundle data);

    void onActivityStateSaved(Bundle data);
}
