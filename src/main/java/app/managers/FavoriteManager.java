/*
 * Runs three different requests whose success callbacks each deliver a LotteryResponse into one
 * shared favorites field and then forward it to the caller; error and invalidate callbacks only
 * forward. Whichever of the three completes last decides what getFavorites returns and what
 * selectFavorite acts on. setFavorites lets a caller replace the cached response directly.
 */
package app.managers;

import android.content.Context;

import api.ActionPointsApi;
import api.LotteryDrawFetcher;
import api.LotteryImagesFetcher;

import app.card.LotteryResponse;
import app.coupon.model.ApiResponse;
import app.listener.ShadowListener;
import app.listener.TouchListener;
import app.listener.WrapListener;

public class FavoriteManager {
    private static FavoriteManager instance = null;

    private ActionPointsApi pointLoader = new ActionPointsApi();
    private LotteryDrawFetcher historyLoader = new LotteryDrawFetcher();
    private LotteryImagesFetcher listLoader = new LotteryImagesFetcher();
    /**
     * Starts as an empty response, so getFavorites and selectFavorite have an object before any
     * fetch completes.
     */
    private LotteryResponse favorites = new LotteryResponse();

    private FavoriteManager() {

    }

    public static FavoriteManager getInstance() {
        if (instance == null) {
            instance = new FavoriteManager();
        }
        return instance;
    }

    public void fetchFavorites(Context context, int page, int perPage, int sortType, ShadowListener listener) {
        // page, perPage and sortType go to the loader unchanged; this manager does no paging of
        // its own.
        pointLoader.sendAction(context, page, perPage, sortType, new ShadowListener() {
            @Override
            public void emit(ApiResponse response) {
                listener.emit(response);
            }

            @Override
            public void extend(LotteryResponse favorites) {
                FavoriteManager.this.favorites = favorites;
                listener.extend(favorites);
            }

            @Override
            public void invalidate() {
                listener.invalidate();
            }
        });
    }

    public void fetchHistory(Context context, TouchListener listener) {
        historyLoader.fetchDraw(context, new TouchListener() {
            @Override
            public void touch(ApiResponse response) {
                listener.touch(response);
            }

            @Override
            public void emitEvent(LotteryResponse favorites) {
                // Overwrites the same field as fetchFavorites and fetchList, not a separate
                // history cache.
                FavoriteManager.this.favorites = favorites;
                listener.emitEvent(favorites);
            }

            @Override
            public void invalidate() {
                listener.invalidate();
            }
        });
    }

    public void fetchList(Context context, WrapListener listener){
        listLoader.fetchImages(context, new WrapListener() {
            @Override
            public void wrap(ApiResponse response) {
                listener.wrap(response);
            }

            @Override
            public void extract(LotteryResponse favorites) {
                // Stored before forwarding, so the caller can read it back through getFavorites
                // inside extract.
                FavoriteManager.this.favorites = favorites;
                listener.extract(favorites);
            }

            @Override
            public void invalidate() {
                listener.invalidate();
            }
        });
    }

    public LotteryResponse getFavorites() {
        return this.favorites;
    }

    public void setFavorites(LotteryResponse favorites) {
        this.favorites = favorites;
    }

    public void selectFavorite(int index) {
        // Acts on the currently cached response, so the index must fit whichever list the last
        // completed fetch stored.
        favorites.setPoints(index);
    }
}
