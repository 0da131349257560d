/*
 * Adds an int callback, cycle, and an ApiResponse callback, update, to Listener.
 */
package app.listener;

import app.coupon.model.ApiResponse;

public interface CycleListener extends Listener {
    void cycle(int value);

    void update(ApiResponse apiResponse);
}
