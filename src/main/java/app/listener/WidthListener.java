/*
 * Adds an int callback, count, and an ApiResponse callback, unmount, to Listener.
 */
package app.listener;

import app.coupon.model.ApiResponse;

public interface WidthListener extends Listener {
    void count(int value);

    void unmount(ApiResponse apiResponse);
}
