package app.list;

import android.content.DialogInterface;

/**
 * Retries unuseCoupon with the same view and position; the code is re-read from the adapter.
 */
class FavoriteRetryListener implements DialogInterface.OnClickListener{
	final CouponFavoriteCallback callback;
	FavoriteRetryListener(CouponFavoriteCallback callback) {
		this.callback=callback;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		callback.owner.unuseCoupon(callback.view, callback.position);
	}
}
