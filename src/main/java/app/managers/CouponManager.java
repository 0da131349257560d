/*
 * Fronts the coupon requests: list fetches, like and unlike calls, and the new-items check, each
 * wrapping the caller's listener and forwarding every callback. Only the list fetch replaces the
 * cached CouponStore, and only the positional likeCoupon writes a count into it. Sort order and
 * filter id live both in fields and in preferences. resolveFilterId reloads them from preferences
 * before each list fetch, so the stored values decide the request.
 */
package app.managers;

import android.content.Context;

import api.ItemListFetcher;
import api.LikeCouponApi;
import api.NewItemsChecker;
import api.UnlikeCouponApi;

import app.card.CouponStore;
import app.card.PrefsHelper;
import app.coupon.model.ApiResponse;
import app.listener.ClipListener;
import app.listener.OffsetListener;
import app.listener.ScrollListener;
import app.listener.SizeListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponManager {
    private static CouponManager instance = null;

    /**
     * Starts empty and is swapped whole on each offset callback; getCache hands out the current
     * object, so callers see later count edits made through it.
     */
    private CouponStore cache = new CouponStore();
    private LikeCouponApi likeLoader = new LikeCouponApi();
    private UnlikeCouponApi unlikeLoader = new UnlikeCouponApi();
    private ItemListFetcher infoLoader = new ItemListFetcher();
    private NewItemsChecker typeLoader = new NewItemsChecker();

    public int index = -1;
    public int total = -1;
    public String keyword  = "";
    public String category  = "";
    public int offset = 0;
    public int limit = 0;
    /**
     * These defaults last only until loadSettings overwrites both fields with whatever the
     * preferences hold.
     */
    private String sortOrder = "publish";
    private String filterId = "all";

    private CouponManager() {

    }

    public static CouponManager getInstance() {
        if (instance == null) {
            instance = new CouponManager();
        }
        return instance;
    }

    public void fetchCoupons(Context context, int type, int offset, int limit, String group, OffsetListener listener) {
        // The filter id is resolved at call time, which reads preferences and may write "all" back
        // before the request is made.
        infoLoader.fetchItems(context, type, offset, limit, group, resolveFilterId(context), new OffsetListener() {
            @Override
            public void tap(ApiResponse response) {
                listener.tap(response);
            }

            @Override
            public void invalidate() {
                listener.invalidate();
            }

            @Override
            public void offset(CouponStore couponStore) {
                cache = couponStore;
                listener.offset(couponStore);
            }
        });

    }

    public void likeCoupon(Context context, int listType, int position, String id, SizeListener listener) {
        likeLoader.likeCoupon(context, id, new SizeListener() {
            @Override
            public void chooseSize(int count) {
                // Updates the cached entry for this list type and position before the caller hears
                // the new count, so a redraw from the cache already shows it.
                cache.setFavoriteCount(listType, position, count);
                listener.chooseSize(count);
            }

            @Override
            public void notifyChange(ApiResponse response) {
                listener.notifyChange(response);
            }

            @Override
            public void invalidate() {
                listener.invalidate();
            }
        });
    }

    public void fetchCouponHistory(Context context, int page, ScrollListener listener) {
        JSONObject params = new JSONObject();
        JSONArray jTypes = new JSONArray();
        jTypes.put("coupon");
        // A JSONException is swallowed and the request still goes out; any other exception ends
        // the method before the request, and the listener is never called.
        try {
            params.put("type", jTypes);
        } catch (JSONException e) {
            //ignore
        } catch (Exception e) {
            return;
        }

        // Read at call time; UserSession's type is 0 until setType runs.
        int userType = UserSession.getInstance().getType();

        // page is passed through unchanged as the loader's second argument.
        typeLoader.fetchNewItems(context, page, params, userType, new ScrollListener() {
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

    public void likeCoupon(Context context, String id, SizeListener listener){
        // Same request as the likeCoupon above, but the cache is left untouched.
        likeLoader.likeCoupon(context, id, new SizeListener() {
            @Override
            public void notifyChange(ApiResponse response) {
                listener.notifyChange(response);
            }

            @Override
            public void chooseSize(int count) {
                listener.chooseSize(count);
            }

            @Override
            public void invalidate() {
                listener.invalidate();
            }
        });
    }

    public void unlikeCoupon(Context context, String id, ClipListener listener){
        unlikeLoader.unlikeCoupon(context, id, new ClipListener() {
            @Override
            public void reflow(ApiResponse response) {
                listener.reflow(response);
            }

            @Override
            public void clip(int count) {
                listener.clip(count);
            }

            @Override
            public void invalidate() {
                listener.invalidate();
            }
        });
    }

    public String resolveFilterId(Context context) {
        loadSettings(context);

        // Example: if the preferences hold "" for the filter, filterId becomes "all" and both keys
        // are written back, with sortOrder as just loaded.
        if (this.filterId == null || this.filterId.isEmpty()) {
            this.filterId = "all";
            saveSettings(context);
        }

        return this.filterId;
    }

    public CouponStore getCache() {
        return cache;
    }

    public void loadSettings(Context context) {
        // Both fields are overwritten, discarding any in-memory change that was not saved.
        sortOrder = PrefsHelper.getPrefString(context, "COUPON_SORT_ORDER");
        filterId = PrefsHelper.getPrefString(context, "COUPON_FILTER_ID");
    }

    public void setFilterId(Context context, String filterId) {
        // Saving writes the sort order too, not only the new filter id.
        this.filterId = filterId;
        saveSettings(context);
    }

    public void saveSettings(Context context) {
        PrefsHelper.putPrefString(context, "COUPON_SORT_ORDER", this.sortOrder);
        PrefsHelper.putPrefString(context, "COUPON_FILTER_ID", this.filterId);
    }

}
