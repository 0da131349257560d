/*
 * Error-dialog listener that starts the unlike request again on the fragment, using the card saved
 * in the failed request's callback, for any button that reaches it.
 */
package app.list;

import android.content.DialogInterface;

/**
 * Retries unlikeCoupon with the same view and position; the code is re-read from the adapter.
 */
class CouponUnlikeRetryListener implements DialogInterface.OnClickListener{
	final CouponUnlikeCallback callback;
	CouponUnlikeRetryListener(CouponUnlikeCallback callback) {
		this.callback=callback;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		callback.owner.unlikeCoupon(callback.view, callback.position);
	}
}
