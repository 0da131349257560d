/*
 * Adds an ApiResponse callback, refresh, and a no-argument stop callback to Listener.
 */
package app.listener;

import app.coupon.model.ApiResponse;

public interface RefreshListener extends Listener {
    void refresh(ApiResponse apiResponse);

    void stop();
}
