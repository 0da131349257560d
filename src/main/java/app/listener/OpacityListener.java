/*
 * Adds an int callback, index, and an ApiResponse callback, mount, to Listener.
 */
package app.listener;

import app.coupon.model.ApiResponse;

public interface OpacityListener extends Listener {
    void index(int value);

    void mount(ApiResponse apiResponse);
}
