/*
 * Adds an ApiResponse callback, dispatch, and a TopicListParser callback, glow, to Listener.
 */
package app.listener;

import app.coupon.model.ApiResponse;
import app.card.TopicListParser;

public interface RouteListener extends Listener {
    void dispatch(ApiResponse apiResponse);

    void glow(TopicListParser topicListParser);
}
