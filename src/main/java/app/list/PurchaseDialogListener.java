package app.list;

import android.content.DialogInterface;

/**
 * Repeats purchaseCard with the view and position held by the callback.
 */
class PurchaseDialogListener implements DialogInterface.OnClickListener {

    final CardPurchaseCallback callback;

    PurchaseDialogListener(CardPurchaseCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.fragment.purchaseCard(callback.view, callback.position);
    }
}
