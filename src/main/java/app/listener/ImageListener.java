/*
 * Adds an ApiResponse callback, enter, and an EventInfo callback, jump, to Listener.
 */
package app.listener;

import app.coupon.model.ApiResponse;
import app.coupon.model.EventInfo;

public interface ImageListener extends Listener {
    void enter(ApiResponse apiResponse);

    void jump(EventInfo eventInfo);
}
