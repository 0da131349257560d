/*
 * Adds an ApiResponse callback, prepare, and a UserSession callback, query, to Listener.
 */
package app.listener;

import app.coupon.model.ApiResponse;
import app.coupon.model.UserSession;

public interface PathListener extends Listener {
    void prepare(ApiResponse apiResponse);

    void query(UserSession userSession);
}
