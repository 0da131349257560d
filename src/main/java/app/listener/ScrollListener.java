package app.listener;

import app.coupon.model.ApiResponse;

/**
 * Adds an ApiResponse callback and a visibility flag callback to Listener.
 */
public interface ScrollListener extends Listener {
    void scrollTo(ApiResponse apiResponse);

    void setVisible(boolean visible);
}
