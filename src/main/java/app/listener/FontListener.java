/*
 * Adds a ShopList callback, pan, and an ApiResponse callback, rebind, to Listener.
 */
package app.listener;

import app.coupon.model.ApiResponse;
import app.card.ShopList;

public interface FontListener extends Listener {
    void pan(ShopList shopList);

    void rebind(ApiResponse apiResponse);
}
