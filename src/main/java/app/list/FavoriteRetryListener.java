package app.list;

import android.content.DialogInterface;

/**
 * Retries unuseCoupon with the same view and position; the code is re-read from the adapter.
 */
class FavoriteRetryListener implements DialogInterface.OnClickListener{
	final CouponFavoriteCallback cb;
	FavoriteRetryListener(CouponFavoriteCallback  cb) {
		this.cb=cb;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		cb.owner.unuseCoupon(cb.view, cb.position);
	}
}
