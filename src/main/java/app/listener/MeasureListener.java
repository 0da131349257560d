/*
 * Adds a CategoryList callback, measure, and an ApiResponse callback, sync, to Listener.
 */
package app.listener;

import app.coupon.model.ApiResponse;
import app.card.CategoryList;

public interface MeasureListener extends Listener {
    void measure(CategoryList categoryList);

    void sync(ApiResponse apiResponse);
}
