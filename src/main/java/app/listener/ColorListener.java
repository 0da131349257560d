/*
 * Adds an ApiResponse callback, assign, and an int callback, select, to Listener.
 */
package app.listener;

import app.coupon.model.ApiResponse;

public interface ColorListener extends Listener {
    void assign(ApiResponse apiResponse);

    void select(int value);
}
