/*
 * Adds a LotteryResponse callback, extract, and an ApiResponse callback, wrap, to Listener.
 */
package app.listener;

import app.coupon.model.ApiResponse;
import app.card.LotteryResponse;

public interface WrapListener extends Listener {
    void extract(LotteryResponse lotteryResponse);

    void wrap(ApiResponse apiResponse);
}
