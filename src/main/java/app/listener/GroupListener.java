/*
 * Adds an ApiResponse callback, arrange, and a TopicListParser callback, draw, to Listener.
 */
package app.listener;

import app.coupon.model.ApiResponse;
import app.card.TopicListParser;

public interface GroupListener extends Listener {
    void arrange(ApiResponse apiResponse);

    void draw(TopicListParser topicListParser);
}
