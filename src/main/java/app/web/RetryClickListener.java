/*
 * Retry button for the error dialog: replays the callback's stored URL through the fragment's
 * handleAppUrl, so the same link parameters are processed again.
 */
package app.web;

import android.content.DialogInterface;

class RetryClickListener implements DialogInterface.OnClickListener {
    final ResultCallback callback;

    RetryClickListener(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.fragment.handleAppUrl(callback.url);
    }
}
