package app.list;

import android.content.DialogInterface;

/**
 * Retries useCoupon with the same view and position; the code is re-read from the adapter.
 */
class UseRetryListener implements DialogInterface.OnClickListener {

	final CouponUseCallback cb;

	UseRetryListener(CouponUseCallback cb) {
		this.cb = cb;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		cb.owner.useCoupon(cb.view, cb.position);
	}
}
