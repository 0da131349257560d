/*
 * Adds an ApiResponse callback, attach, and a LotteryHistoryList callback, handle, to Listener.
 */
package app.listener;

import app.coupon.model.ApiResponse;
import app.card.LotteryHistoryList;

public interface ShapeListener extends Listener {
    void attach(ApiResponse apiResponse);

    void handle(LotteryHistoryList lotteryHistoryList);
}
