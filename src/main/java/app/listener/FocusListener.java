/*
 * Adds an ApiResponse callback, focus, and a String setTitle callback to Listener.
 */
package app.listener;

import app.coupon.model.ApiResponse;

public interface FocusListener extends Listener {
    void focus(ApiResponse apiResponse);

    void setTitle(String title);
}
