package callback;

import android.os.Bundle;

/**
 * A web page told of its activity by WebViewBridge: message 2 when the activity is resumed, message
 * 6 when it is destroyed (see app.web.connector.ActivityTracker).
 */
public interface ViewCallback {
    void onEventTwo(Bundle data);

    void onEventSix(Bundle data);
}
