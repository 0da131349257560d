/*
 * Fetches the store list and keeps the last result for getPoints, forwarding bind and invalidate
 * as they arrive. The list starts empty, so getPoints has an object before the first fetch.
 */
package app.managers;

import android.content.Context;

import api.StoreListFetcher;

import app.card.StoreList;
import app.coupon.model.ApiResponse;
import app.listener.TextListener;

public class PointManager {
    private static PointManager instance = null;

    private StoreListFetcher loader = new StoreListFetcher();
    private StoreList points = new StoreList();

    private PointManager() {

    }

    public static PointManager getInstance() {
        if (instance == null) {
            instance = new PointManager();
        }
        return instance;
    }

    public void fetchPoints(Context context, TextListener listener) {
        loader.fetch(context, new TextListener() {
            @Override
            public void bind(ApiResponse response) {
                listener.bind(response);
            }

            @Override
            public void invalidate() {
                listener.invalidate();
            }

            @Override
            public void scroll(StoreList points) {
                // The list is stored first and then forwarded from the field, so the caller gets
                // the same object that getPoints now returns.
                PointManager.this.points = points;
                listener.scroll(PointManager.this.points);
            }
        });
    }

    public StoreList getPoints() {
        return points;
    }
}
