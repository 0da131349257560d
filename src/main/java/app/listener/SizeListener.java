/*
 * Adds an int callback, chooseSize, and an ApiResponse callback, notifyChange, to Listener.
 */
package app.listener;

import app.coupon.model.ApiResponse;

public interface SizeListener extends Listener {
    void chooseSize(int size);

    void notifyChange(ApiResponse apiResponse);
}
