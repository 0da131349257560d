package app.list;

import android.content.DialogInterface;

/**
 * Retries likeCoupon with the same view and position; the code is re-read from the adapter.
 */
class UseRetryListener implements DialogInterface.OnClickListener {

	final CouponLikeCallback cb;

	UseRetryListener(CouponLikeCallback cb) {
		this.cb = cb;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		cb.owner.likeCoupon(cb.view, cb.position);
	}
}
