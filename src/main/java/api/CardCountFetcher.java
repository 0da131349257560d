/*
 * Requests the card count endpoint registered under id API-05 and reports the outcome to a
 * ColorListener. fetch sends a PUT with empty params, and each callback logs the response headers
 * to AnalyticsLogger before letting ResponseChecker classify the connection. On success, a result
 * of 0 is parsed by handleResponse, -1 goes to handleError and 1 triggers invalidate. On failure,
 * anything but 1 goes to handleError. Parsing also writes card_count into the shared
 * ListingManager singleton as a side effect.
 */
package api;

import android.content.Context;

import app.coupon.model.AppUser;
import app.coupon.model.ApiResponse;
import app.listener.ColorListener;
import app.managers.ListingManager;
import app.coupon.model.UrlEntity;
import app.managers.UrlManager;
import app.network.ApiCallback;
import app.network.ApiClient;
import app.network.ApiConnection;
import app.network.RequestParams;
import checker.ResponseChecker;
import analytics.AnalyticsLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardCountFetcher {

    Context context;

    /**
     * Returns the length of the favorite_store_ids array, or 0 when that key is null or the array
     * is empty; for example [4, 8, 15] yields 3. The card_count value is not returned but stored
     * in ListingManager.count, and only when present, so an absent key leaves the previous count
     * in place.
     */
    private int parseCardCount(JSONObject obj) throws JSONException {

        int countOfFavoriteStoreIds = 0;
        if (!obj.isNull("favorite_store_ids")) {

            JSONArray jsonIds = obj.getJSONArray("favorite_store_ids");
            if (jsonIds.length() != 0)
                countOfFavoriteStoreIds = jsonIds.length();
        }
        if (!obj.isNull("card_count")) {
            ListingManager listingManager = ListingManager.getInstance();
            listingManager.count = obj.getInt("card_count");
        }
        return countOfFavoriteStoreIds;
    }

    //handle error response
    private void handleError(JSONObject obj, int statusCode, final ColorListener listener) {

        final ApiResponse errorResponse = new ApiResponse();
        try {
            // A body that cannot be parsed as an API error falls back to an error tagged API-05
            // with the given status code, so assign is still reached with an ApiResponse.
            errorResponse.parse(obj);
        } catch (JSONException e1) {
            errorResponse.setApiError("API-05", statusCode);
        }

        listener.assign(errorResponse);
    }

    private void handleResponse(JSONObject obj, final ColorListener listener) {

        AppUser userInfo = new AppUser();
        try {
            int card_count = parseCardCount(obj);
            listener.select(card_count);
        } catch (JSONException e) {
            // Malformed JSON is reported through the same error path, with no body and status -1.
            handleError(null, -1, listener);
        }
    }

    //fetch card count
    public void fetch(Context context,
                      final ColorListener listener) {

        this.context = context;
        ApiClient api = new ApiClient();
        RequestParams params = new RequestParams();

        UrlEntity url = UrlManager.getInstance().getUrlById("API-05");
        api.put(context, url, params, new ApiCallback() {
            @Override
            public void onSuccess(ApiConnection connection) {
                AnalyticsLogger.getInstance().log(connection.getHeaders(), "API-05");

                int check = ResponseChecker.check(connection, listener);
                if (check == 0) {
                    handleResponse(connection.getJson(), listener);
                }
                else if (check == -1) {
                    handleError(connection.getJson(), connection.getStatusCode(), listener);
                }
                else if (check == 1) {
                    listener.invalidate();
                }

            }

            @Override
            public void onFailure(ApiConnection connection) {

                AnalyticsLogger.getInstance().log(connection.getHeaders(), "API-05");

                int check = ResponseChecker.check(connection, listener);
                if (check != 1) {
                    handleError(connection.getJson(), connection.getStatusCode(), listener);
                } else {
                    listener.invalidate();
                }
            }
        }, 0);
    }
}
