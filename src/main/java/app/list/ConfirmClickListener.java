/*
 * Retry button for a failed like request: it sends the same like again for the view and position
 * held by its ItemActionCallback.
 */
package app.list;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {
    final ItemActionCallback callback;

    ConfirmClickListener(ItemActionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.outer.sendItemLike(callback.view, callback.position);
    }
}
