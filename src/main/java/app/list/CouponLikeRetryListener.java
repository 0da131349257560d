/*
 * Error-dialog listener that sends the like request again through the callback's fragment, using
 * the saved card, for any button that reaches it.
 */
package app.list;

import android.content.DialogInterface;

/**
 * Retries likeCoupon with the same view and position; the code is re-read from the adapter.
 */
class CouponLikeRetryListener implements DialogInterface.OnClickListener {

	final CouponLikeCallback callback;

	CouponLikeRetryListener(CouponLikeCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		callback.owner.likeCoupon(callback.view, callback.position);
	}
}
