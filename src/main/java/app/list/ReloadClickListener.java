/*
 * Retry button for a failed alt request: it reruns runAltItemAction with the view and position
 * held by its ReloadCallback.
 */
package app.list;

import android.content.DialogInterface;

class ReloadClickListener implements DialogInterface.OnClickListener {
    final ReloadCallback callback;

    ReloadClickListener(ReloadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.outer.runAltItemAction(callback.view, callback.position);
    }
}
