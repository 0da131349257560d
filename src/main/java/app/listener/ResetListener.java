/*
 * Adds a no-argument clear and an ApiResponse callback, reset, to Listener.
 */
package app.listener;

import app.coupon.model.ApiResponse;

public interface ResetListener extends Listener {
    void clear();

    void reset(ApiResponse apiResponse);
}
