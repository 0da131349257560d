package app.list;

import android.content.DialogInterface;

/**
 * Repeats retryPurchase with the view and position held by the callback.
 */
class RetryDialogListener implements DialogInterface.OnClickListener {

    final RetryPurchaseCallback callback;

    RetryDialogListener(RetryPurchaseCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.fragment.retryPurchase(callback.view, callback.position);
    }
}
