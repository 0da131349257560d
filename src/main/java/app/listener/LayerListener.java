/*
 * Adds an ApiResponse callback, begin, and a no-argument finish callback to Listener.
 */
package app.listener;

import app.coupon.model.ApiResponse;

public interface LayerListener extends Listener {
    void begin(ApiResponse apiResponse);

    void finish();
}
