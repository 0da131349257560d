/*
 * Wraps four requests, each forwarding every callback to the caller's listener. Only fetchProfile
 * keeps a result: the ShopList from pan, which getProfile returns. The integer results of the
 * other three are passed on and not stored. The request each method makes is set by the loader
 * class it calls; fetchStats, for example, calls AddFavoriteStoreApi.addFavoriteStore.
 */
package app.managers;

import android.content.Context;

import api.AddFavoriteStoreApi;
import api.CardCountFetcher;
import api.InfoApi;
import api.RemoveFavoriteStoreApi;

import app.card.ShopList;
import app.coupon.model.ApiResponse;
import app.listener.ColorListener;
import app.listener.FontListener;
import app.listener.OpacityListener;
import app.listener.WidthListener;

public class ProfileManager {
    private static ProfileManager instance = null;

    /**
     * Starts empty and is replaced only by the pan callback of fetchProfile.
     */
    private ShopList profile = new ShopList();
    private CardCountFetcher dataLoader = new CardCountFetcher();
    private AddFavoriteStoreApi statsLoader = new AddFavoriteStoreApi();
    private RemoveFavoriteStoreApi badgeLoader = new RemoveFavoriteStoreApi();
    private InfoApi rankLoader = new InfoApi();

    private ProfileManager() {

    }

    public static ProfileManager getInstance() {
        if (instance == null) {
            instance = new ProfileManager();
        }
        return instance;
    }

    public void fetchStats(Context context, int year, OpacityListener listener){
        // year is forwarded unchanged as the loader's second argument, and the index result is not
        // cached.
        statsLoader.addFavoriteStore(context, year, new OpacityListener() {
            @Override
            public void mount(ApiResponse response) {
                listener.mount(response);
            }

            @Override
            public void index(int index) {
                listener.index(index);
            }

            @Override
            public void invalidate() {
                listener.invalidate();
            }
        });
    }

    public void fetchBadges(Context context, int year, WidthListener listener){
        // Same shape as fetchStats: year passes through, and the count result is only forwarded.
        badgeLoader.removeFavoriteStore(context, year, new WidthListener() {
            @Override
            public void unmount(ApiResponse response) {
                listener.unmount(response);
            }

            @Override
            public void count(int index) {
                listener.count(index);}

            @Override
            public void invalidate() {
                listener.invalidate();
            }
        });
    }

    public void fetchData(Context context, ColorListener listener){
        // Takes no parameters beyond the context, and all three callbacks are forwarded.
        dataLoader.fetch(context, new ColorListener() {
            // xpPercent is forwarded as received; no range check is made here.
            @Override
            public void select(int xpPercent) {
                listener.select(xpPercent);
            }

            @Override
            public void assign(ApiResponse response) {
                listener.assign(response);
            }

            @Override
            public void invalidate() {
                listener.invalidate();
            }
        });
    }

    public void fetchProfile(Context context, FontListener listener) {
        rankLoader.getInfo(context, new FontListener() {
            @Override
            public void rebind(ApiResponse response) {
                listener.rebind(response);
            }

            @Override
            public void invalidate() {
                listener.invalidate();
            }

            @Override
            public void pan(ShopList profile) {
                // Cached before forwarding, so getProfile inside pan returns this object.
                ProfileManager.this.profile = profile;
                listener.pan(profile);
            }
        });
    }

    public ShopList getProfile() {
        return profile;
    }

}
