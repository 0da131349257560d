/*
 * Wraps two requests: a reset call whose success signal is clear, with no data, and a registration
 * call that sends a JSON array with a count and caches the returned CardListResponse. Every
 * callback is forwarded to the caller's listener, and only layout touches the cache.
 */
package app.managers;

import android.content.Context;

import api.PasscodeResetRequester;
import api.RegistrationApi;

import app.card.CardListResponse;
import app.coupon.model.ApiResponse;
import app.listener.ResetListener;
import app.listener.StyleListener;

import org.json.JSONArray;

public class ListingManager {
    private static ListingManager instance = null;

    private CardListResponse cache = new CardListResponse();
    private RegistrationApi loader = new RegistrationApi();
    private PasscodeResetRequester fetcher = new PasscodeResetRequester();

    /**
     * Not written by loadByArray: its count parameter shadows this field, and that value only goes
     * to the loader.
     */
    public int count = 0;

    private ListingManager() {

    }

    public static ListingManager getInstance() {
        if (instance == null) {
            instance = new ListingManager();
        }
        return instance;
    }

    public void loadItems(Context context, ResetListener listener) {
        fetcher.requestReset(context, new ResetListener() {
            @Override
            public void reset(ApiResponse response) {
                listener.reset(response);
            }

            @Override
            public void clear() {
                listener.clear();
            }

            @Override
            public void invalidate() {
                listener.invalidate();
            }
        });
    }

    public void loadByArray(Context context, JSONArray jsonItems, int count, StyleListener listener) {
        // jsonItems and count pass to the loader unchanged.
        loader.requestRegistration(context, jsonItems, count, new StyleListener() {
            @Override
            public void load(ApiResponse response) {
                listener.load(response);
            }

            @Override
            public void invalidate() {
                listener.invalidate();
            }

            @Override
            public void layout(CardListResponse cardList) {
                // Replaced before forwarding, so the cache holds the latest registration result
                // when the caller's layout runs.
                cache = cardList;
                listener.layout(cardList);
            }
        });
    }

}
