/*
 * Fronts the information requests: category list fetches, a count fetch, the new-items check and a
 * mark-all-read call, each wrapping the caller's listener and forwarding its callbacks. Both list
 * methods replace the one cached CategoryList on success. The count and mark-all-read results pass
 * through without being kept. resetInformation empties the cache until the next list result
 * arrives.
 */
package app.managers;

import android.content.Context;

import api.CategoryListFetcher;
import api.CountFetcher;
import api.MarkAllReadRequester;
import api.NewItemsChecker;

import app.card.CategoryList;
import app.coupon.model.ApiResponse;
import app.listener.CycleListener;
import app.listener.HoldListener;
import app.listener.MeasureListener;
import app.listener.ScrollListener;

import jp.pridatia.app.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InformationManager {
    private static InformationManager instance = null;

    private CategoryListFetcher infoLoader = new CategoryListFetcher();
    private MarkAllReadRequester newsLoader = new MarkAllReadRequester();
    private CountFetcher detailLoader = new CountFetcher();
    private NewItemsChecker historyLoader = new NewItemsChecker();

    /**
     * Starts empty; resetInformation and each measure callback replace it, and getInformation
     * returns whichever object is current.
     */
    private CategoryList information = new CategoryList();
    public int selectedIndex = 0;

    private InformationManager() {

    }

    public static InformationManager getInstance() {
        if (instance == null) {
            instance = new InformationManager();
        }
        return instance;
    }

    /**
     * All six parameters besides the listener go to the loader unchanged.
     */
    public void fetchInformation(Context context, int type, int page, int perPage, String keywords, int charCode, MeasureListener listener) {
        infoLoader.fetchCategories(context, type, page, perPage, keywords, charCode, new MeasureListener() {
            @Override
            public void sync(ApiResponse response) {
                listener.sync(response);
            }

            @Override
            public void invalidate() {
                listener.invalidate();
            }

            @Override
            public void measure(CategoryList information) {
                // Stored before forwarding, so getInformation inside the caller's measure returns
                // this list.
                InformationManager.this.information = information;
                listener.measure(information);
            }
        });
    }

    public void fetchDetail(Context context, int type,  CycleListener listener){
        detailLoader.fetchCount(context, type, new CycleListener() {
            @Override
            public void update(ApiResponse response) {
                listener.update(response);
            }

            @Override
            public void cycle(int count) {
                // The count is forwarded only; nothing here caches it.
                listener.cycle(count);
            }

            @Override
            public void invalidate() {
                listener.invalidate();
            }
        });
    }

    public void fetchHistory(Context parentActivity, int readCount, ScrollListener listener) {
        JSONObject params = new JSONObject();
        JSONArray jTypes = new JSONArray();
        jTypes.put("information");
        // A JSONException is ignored and the request still goes out with the params as built. Any
        // other exception shows the error dialog on parentActivity and returns, so the listener
        // gets no callback.
        try {
            params.put("type", jTypes);
        } catch (JSONException e) {
            //ignore
        } catch (Exception e) {
            MainActivity.showErrorDialog(parentActivity);
            return;
        }
        // Taken from UserSession at call time, so it is 0 unless setType ran earlier.
        int userType = UserSession.getInstance().getType();

        // readCount is forwarded unchanged as the loader's second argument.
        historyLoader.fetchNewItems(parentActivity, readCount, params, userType, new ScrollListener() {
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

    public void fetchNews(Context context, HoldListener listener){
        // Success arrives as release, with no data, and is forwarded as it is.
        newsLoader.markAllRead(context, new HoldListener() {
            @Override
            public void hold(ApiResponse response) {
                listener.hold(response);
            }

            @Override
            public void release() {
                listener.release();
            }

            @Override
            public void invalidate() {
                listener.invalidate();
            }
        });
    }

    public void fetchPage(Context context, int page, int perPage, String keywords, MeasureListener listener) {
        // Same request and caching as fetchInformation, but with type fixed at -2 and charCode at
        // 0.
        infoLoader.fetchCategories(context, -2, page, perPage, keywords, 0, new MeasureListener() {
            @Override
            public void sync(ApiResponse response) {
                listener.sync(response);
            }

            @Override
            public void invalidate() {
                listener.invalidate();
            }

            @Override
            public void measure(CategoryList information) {
                InformationManager.this.information = information;
                listener.measure(information);
            }
        });
    }


    public CategoryList getInformation() {
        return information;
    }
    public void resetInformation() {
        // A fresh empty list, so callers holding the old object keep it while getInformation
        // returns the empty one.
        information = new CategoryList();
    }
}
