/*
 * Adds an int callback, clip, and an ApiResponse callback, reflow, to Listener.
 */
package app.listener;

import app.coupon.model.ApiResponse;

public interface ClipListener extends Listener {
    void clip(int value);

    void reflow(ApiResponse apiResponse);
}
