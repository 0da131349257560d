/*
 * Built for one coupon's position, view and code. notifyChange handles an error reply and offers a
 * retry, chooseSize handles a success that carries the coupon's new status code, and invalidate
 * handles a changed-data reply. These methods reach owner's panel and views without a null check.
 */
package app.list;

import android.content.DialogInterface;
import android.view.View;

import app.coupon.model.ApiResponse;
import app.coupon.model.Coupon;
import app.listener.SizeListener;

/**
 * Result of likeCoupon's request. Every outcome re-enables input, clears busy and closes the
 * progress.
 */
class CouponLikeCallback implements SizeListener {

	final CouponListFragment owner;
	final int position;
	final View view;
	final String couponCode;

	CouponLikeCallback(CouponListFragment owner, int position, View view, String couponCode) {
		this.owner = owner;
		this.position = position;
		this.view = view;
		this.couponCode = couponCode;
	}

	@Override
	public void notifyChange(ApiResponse e) {
		owner.filterPanel.setEnabled(true);
		owner.mainView.setEnabled(true);
		owner.busy = false;
		owner.getSharedSession().popTo("PROGRESS");
		owner.getSharedSession().popAll();
		DialogInterface.OnClickListener retryListener = new CouponLikeRetryListener(this);
		// The retry listener holds this callback, so a retry reuses the same position, view and
		// coupon code.
		owner.showErrorDialog(owner.errorDialog, e, retryListener, true);
	}

	@Override
	public void chooseSize(int couponStatusCode) {
		//success
		owner.filterPanel.setEnabled(true);
		owner.mainView.setEnabled(true);
		owner.busy = false;
		owner.getSharedSession().popTo("PROGRESS");
		owner.getSharedSession().popAll();
		// items.get throws if position is no longer within items.
		if (owner.items != null) {
			Coupon coup = owner.items.get(position);
			if (coup != null) {
				// The stored coupon is updated even when its row is off screen, so the data
				// already matches the reply when the row is rebound.
				coup.setStatusFromFlag(true);
				coup.setPriceValue(couponStatusCode);
			}
		}
		// Without a list view nothing is redrawn, and the status poll does not start either.
		if (owner.recyclerView == null)
			return;
		if (owner.recyclerView.getAdapter() != null) {
			// The holder is null when the row is not on screen, and both adapter calls receive it
			// as it is.
			final CouponAdapter.CouponViewHolder vh = (CouponAdapter.CouponViewHolder) owner.recyclerView.findViewHolderForAdapterPosition(position);
			if (owner.adapter == null)
				return;
			owner.adapter.updateLikeIconAnimated(position, vh);
			owner.adapter.updateFavoriteCount(position, couponStatusCode, vh);
			// Polls through scheduleCouponCheck, which finally reports action 1 to itemListener.
			owner.scheduleCouponCheck(view, position, couponStatusCode, couponCode);
		}
	}

	@Override
	public void invalidate() {
		//data change
		owner.filterPanel.setEnabled(true);
		owner.mainView.setEnabled(true);
		owner.busy = false;
		owner.getSharedSession().popTo("PROGRESS");
		owner.getSharedSession().popAll();
		// This offers no retry; the update notice uses the same errorDialog field.
		owner.showUpdateDialog(owner.errorDialog);
	}
}
