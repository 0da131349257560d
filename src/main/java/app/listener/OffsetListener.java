/*
 * Adds a CouponStore callback, offset, and an ApiResponse callback, tap, to Listener.
 */
package app.listener;

import app.coupon.model.ApiResponse;
import app.card.CouponStore;

public interface OffsetListener extends Listener {
    void offset(CouponStore couponStore);

    void tap(ApiResponse apiResponse);
}
