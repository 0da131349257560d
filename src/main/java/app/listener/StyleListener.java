/*
 * Adds a CardListResponse callback, layout, and an ApiResponse callback, load, to Listener.
 */
package app.listener;

import app.coupon.model.ApiResponse;
import app.card.CardListResponse;

public interface StyleListener extends Listener {
    void layout(CardListResponse cardListResponse);

    void load(ApiResponse apiResponse);
}
