/*
 * Adds a CountResponse callback, flush, and an ApiResponse callback, validate, to Listener.
 */
package app.listener;

import app.coupon.model.ApiResponse;
import app.coupon.model.CountResponse;

public interface LineListener extends Listener {
    void flush(CountResponse countResponse);

    void validate(ApiResponse apiResponse);
}
