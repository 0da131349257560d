package app.list;

import android.content.DialogInterface;

/**
 * Retries unlikeCoupon with the same view and position; the code is re-read from the adapter.
 */
class FavoriteRetryListener implements DialogInterface.OnClickListener{
	final CouponUnlikeCallback cb;
	FavoriteRetryListener(CouponUnlikeCallback  cb) {
		this.cb=cb;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		cb.owner.unlikeCoupon(cb.view, cb.position);
	}
}
