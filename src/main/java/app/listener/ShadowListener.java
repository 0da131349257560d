/*
 * Adds an ApiResponse callback, emit, and a LotteryResponse callback, extend, to Listener.
 */
package app.listener;

import app.coupon.model.ApiResponse;
import app.card.LotteryResponse;

public interface ShadowListener extends Listener {
    void emit(ApiResponse apiResponse);

    void extend(LotteryResponse lotteryResponse);
}
