/*
 * Adds a LinkList callback and an ApiResponse callback to Listener.
 */
package app.listener;

import app.coupon.model.ApiResponse;
import app.card.LinkList;

public interface BorderListener extends Listener {
    void keep(LinkList linkList);

    void observe(ApiResponse apiResponse);
}
