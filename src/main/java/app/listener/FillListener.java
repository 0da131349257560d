/*
 * Adds a no-argument close and an ApiResponse callback, open, to Listener.
 */
package app.listener;

import app.coupon.model.ApiResponse;

public interface FillListener extends Listener {
    void close();

    void open(ApiResponse apiResponse);
}
