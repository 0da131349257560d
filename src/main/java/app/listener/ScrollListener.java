package app.listener;

import app.coupon.model.ApiResponse;

/**
 * Adds an ApiResponse callback and a callback telling whether there are new items to Listener.
 */
public interface ScrollListener extends Listener {
    void scrollTo(ApiResponse apiResponse);

    void onNewItems(boolean hasNewItems);
}
