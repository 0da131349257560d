/*
 * Adds a LotteryResponse callback, emitEvent, and an ApiResponse callback, touch, to Listener.
 */
package app.listener;

import app.coupon.model.ApiResponse;
import app.card.LotteryResponse;

public interface TouchListener extends Listener {
    void emitEvent(LotteryResponse lotteryResponse);

    void touch(ApiResponse apiResponse);
}
