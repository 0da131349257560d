/*
 * Applies the reply to an unlike request for one coupon card to its CouponListFragment by writing
 * the fragment's fields directly. clip updates the coupon in items, the row's like icon and count,
 * then reports the action to itemListener. invalidate shows the update dialog. reflow shows an
 * error dialog whose confirm sends the request again through CouponUnlikeRetryListener.
 */
package app.list;

import android.content.DialogInterface;
import android.view.View;

import app.coupon.model.ApiResponse;
import app.coupon.model.Coupon;
import app.listener.ClipListener;

/**
 * Result of unlikeCoupon's request. Every outcome re-enables input, clears busy and closes the
 * progress.
 */
class CouponUnlikeCallback implements ClipListener{

	final CouponListFragment owner;
	final int position;
	final View view;
	final String couponCode;

	CouponUnlikeCallback(CouponListFragment owner, int position, View view, String couponCode) {
		this.owner = owner;
		this.position = position;
		this.view = view;
		this.couponCode = couponCode;
	}

	@Override
	public void clip(int couponStatusCode) {
			// Input is unlocked first, so the early returns further down still leave the screen
			// usable.
			owner. filterPanel.setEnabled(true);
			owner. mainView.setEnabled(true);
			owner.busy = false;
			owner.getSharedSession().popTo("PROGRESS");
			owner.getSharedSession().popAll();
			if (owner.items != null)
			{
				// items.get throws if position is no longer within items.
				Coupon coup = owner.items.get(position);
				// The model is changed before any view check, so it is updated even when
				// recyclerView is null or the row is off screen.
				if (coup != null) {
					coup.setStatusFromFlag(false);
					coup.setPriceValue(couponStatusCode);
				}
			}
			if (owner.recyclerView == null)
				return;
			if (owner.recyclerView.getAdapter() != null)
			{
				// vh is null when the row is not laid out, and it is handed on unchanged.
				final CouponAdapter.CouponViewHolder vh = (CouponAdapter.CouponViewHolder)owner. recyclerView.findViewHolderForAdapterPosition(position);
				if (owner.adapter == null)
					return;
				owner.adapter.updateLikeIconAnimated(position, vh);
				// The one value clip receives becomes the model's price value, the row's count and
				// the count reported to itemListener.
				owner.adapter.updateFavoriteCount(position, couponStatusCode, vh);
				// Reports action 2 at once, without polling. couponCode must be a decimal integer.
				owner.itemListener.onCardAction(view, position, Integer.valueOf(couponCode), 2, couponStatusCode);
			}
	}

	@Override
	public void invalidate() {
		//data change
		owner.filterPanel.setEnabled(true);
		owner. mainView.setEnabled(true);
		owner. busy = false;
		owner.getSharedSession().popTo("PROGRESS");
		owner.getSharedSession().popAll();
		owner.showUpdateDialog(owner.errorDialog);
	}

	@Override
	public void reflow(ApiResponse error) {
		owner.filterPanel.setEnabled(true);
		owner.mainView.setEnabled(true);
		owner.busy = false;
		owner.getSharedSession().popTo("PROGRESS");
		owner.getSharedSession().popAll();
		// The retry listener keeps this callback, so the retry reuses its view and position.
		DialogInterface.OnClickListener retryListener = new CouponUnlikeRetryListener(this);
		//request error
		owner.showErrorDialog(owner.errorDialog, error, retryListener, true);
	}
}
