/*
 * Fronts the topic requests: a ranking list, like and unlike calls, the new-items check and a
 * content fetch. The ranking and content fetches both replace the single TopicListParser, which
 * getTopicLabel and findTopicIndex then read by position. Like and unlike hand the caller's
 * listener to their loaders unwrapped. Filter and index state sits in public fields, and the
 * parser is created in the constructor, so reads before any fetch use a freshly constructed one.
 */
package app.managers;

import android.content.Context;

import api.LikeTopicApi;
import api.NewItemsChecker;
import api.TopicListApi;
import api.UnlikeTopicApi;
import api.UnloadContentsFetcher;

import app.card.TopicListParser;
import app.coupon.model.ApiResponse;
import app.coupon.model.CountResponse;
import app.listener.GroupListener;
import app.listener.MarkerListener;
import app.listener.LineListener;
import app.listener.RouteListener;
import app.listener.ScrollListener;

import jp.pridatia.app.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicManager {
    private static TopicManager instance = null;

    private UnloadContentsFetcher topicsLoader = new UnloadContentsFetcher();
    private LikeTopicApi detailLoader = new LikeTopicApi();
    private UnlikeTopicApi mediaLoader = new UnlikeTopicApi();
    private TopicListApi rankingLoader = new TopicListApi();
    private NewItemsChecker historyLoader = new NewItemsChecker();
    /**
     * Set in the constructor and swapped by glow and draw, so both fetches write the same cache
     * and the last to finish wins.
     */
    private TopicListParser topics;

    public CountResponse filters = new CountResponse();
    public int filterIndex, sortIndex, topicIndex;

    private TopicManager() {
        topics = new TopicListParser();
    }

    public static TopicManager getInstance() {
        if (instance == null) {
            instance = new TopicManager();
        }
        return instance;
    }

    public void fetchRanking(Context context, int page, int perPage, String categoryIds, int average, int sortType,
                             int excludeOutOfStock, int priceType, int score, RouteListener listener) {

        // All nine filter and paging values pass to the loader unchanged.
        rankingLoader.getTopics(context, page, perPage, categoryIds, average, sortType, excludeOutOfStock, priceType, score, new RouteListener() {
            @Override
            public void dispatch(ApiResponse response) {
                listener.dispatch(response);

            }

            @Override
            public void glow(TopicListParser topics) {
                TopicManager.this.topics = topics;
                listener.glow(topics);
            }

            @Override
            public void invalidate() {
                listener.invalidate();
            }
        });
    }

    public void fetchDetail(Context context, int topicId, MarkerListener listener) {

        // The caller's listener goes straight to the loader, so its callbacks are neither seen nor
        // cached here.
        detailLoader.likeTopic(context, topicId, listener);
    }

    public void fetchMedia(Context context, int topicId, LineListener listener) {
        mediaLoader.unlikeTopic(context, topicId, listener);

    }


    public void fetchHistory(Context parentActivity, int latestTopicId, ScrollListener listener) {
        JSONObject params = new JSONObject();
        JSONArray jTypes = new JSONArray();
        jTypes.put("topic");
        // A JSONException is ignored and the request is still made; any other exception shows the
        // error dialog and returns without calling the listener.
        try {
            params.put("type", jTypes);
        } catch (JSONException e) {
            //ignore
        } catch (Exception e) {
            MainActivity.showErrorDialog(parentActivity);
            return;
        }
        int userType = UserSession.getInstance().getType();

        // latestTopicId goes through unchanged as the loader's second argument, and userType is
        // read from UserSession just before.
        historyLoader.fetchNewItems(parentActivity, latestTopicId, params, userType, new ScrollListener() {
            @Override
            public void scrollTo(ApiResponse response) {
                listener.scrollTo(response);
            }

            @Override
            public void invalidate() {

                listener.invalidate();
            }

            @Override
            public void onNewItems(boolean hasNewItems) {
                listener.onNewItems(hasNewItems);
            }
        });
    }

    public void fetchTopics(Context context, GroupListener listener) {
        topicsLoader.fetch(context, new GroupListener() {
            @Override
            public void arrange(ApiResponse response) {
                listener.arrange(response);
            }

            @Override
            public void draw(TopicListParser topics) {
                // Stored and then forwarded from the field, so the caller's draw receives the
                // object getTopics now returns.
                TopicManager.this.topics = topics;
                listener.draw(TopicManager.this.topics);
            }

            @Override
            public void invalidate() {
                listener.invalidate();
            }
        });
    }


    public String getTopicLabel(int index) {
        // Example: id -1 gives "overall", -3 or any other negative id gives "favorites", and 12
        // gives "12".
        int categoryId = topics.getCategoryId(index);
        if (categoryId < 0) {
            if (categoryId == -1) {
                return "overall";
            }
            return "favorites";
        }
        return String.valueOf(categoryId);
    }

    public int countSorts(int index) {
        return 0;
    }

    public int indexOfFavorites(int start) {
        return -1;
    }


    // Returns the category count when the last "overall" entry lies after index, otherwise -1.
    public int findTopicIndex(int index) {
        topics.getCategoryId(index);
        int favoriteIndex = 0;
        // Scans the whole list and keeps the last position whose id is -1. Example: with ids 5,
        // -1, 3, -1, 8 and index 2, the last such position is 3, which is after 2, so the result
        // is the count 5.
        for (int i = 0; i < topics.getCategoryCount(); i++) {
            if (topics.getCategoryId(i) == -1) {
                favoriteIndex = i;
            }
        }

        // With no -1 entry, favoriteIndex stays 0, so any index of 0 or more yields -1.
        if (favoriteIndex > index) {
            return topics.getCategoryCount();
        }

        return -1;
    }

    public CountResponse getFilters(){
        return filters;
    }

    public TopicListParser getTopics(){
        return topics;
    }
}
