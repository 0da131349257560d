/*
 * Adds an ApiResponse callback, hold, and a no-argument release callback to Listener.
 */
package app.listener;

import app.coupon.model.ApiResponse;

public interface HoldListener extends Listener {
    void hold(ApiResponse apiResponse);

    void release();
}
