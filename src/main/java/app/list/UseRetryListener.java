package app.list;

import android.content.DialogInterface;

/**
 * Retries useCoupon with the same view and position; the code is re-read from the adapter.
 */
class UseRetryListener implements DialogInterface.OnClickListener {

	final CouponUseCallback callback;

	UseRetryListener(CouponUseCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		callback.owner.useCoupon(callback.view, callback.position);
	}
}
