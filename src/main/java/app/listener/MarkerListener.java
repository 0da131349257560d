/*
 * Adds an ApiResponse callback, detect, and a CountResponse callback, fill, to Listener.
 */
package app.listener;

import app.coupon.model.ApiResponse;
import app.coupon.model.CountResponse;

public interface MarkerListener extends Listener {
    void detect(ApiResponse apiResponse);

    void fill(CountResponse countResponse);
}
