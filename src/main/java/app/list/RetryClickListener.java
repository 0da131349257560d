/*
 * Retry button for a failed detail request: it reruns runItemAction with the view and position
 * held by its DetailLoadCallback.
 */
package app.list;

import android.content.DialogInterface;

class RetryClickListener implements DialogInterface.OnClickListener {
    final DetailLoadCallback callback;

    RetryClickListener(DetailLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.outer.runItemAction(callback.view, callback.position);
    }
}
