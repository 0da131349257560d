/*
 * Adds an ApiResponse callback, bind, and a StoreList callback, scroll, to Listener.
 */
package app.listener;

import app.coupon.model.ApiResponse;
import app.card.StoreList;

public interface TextListener extends Listener {
    void bind(ApiResponse apiResponse);

    void scroll(StoreList storeList);
}
