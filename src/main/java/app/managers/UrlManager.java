/*
 * Keeps a map from id to UrlEntity. It is filled first from saved state when the single instance
 * is built, then updated from the "url_list" array of a fetched config. Each entity put in the map
 * is registered with SessionStateManager as a listener. getUrlById reads the map and returns null
 * for unknown ids.
 */
package app.managers;

import android.content.Context;

import api.ConfigFetcher;

import app.coupon.model.UrlEntity;
import app.listener.LayerListener;
import app.state.SessionStateManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UrlManager {
    private static UrlManager instance = null;

    private HashMap<String, UrlEntity> urls = new HashMap<>();

    private ConfigFetcher urlLoader = new ConfigFetcher();

    private String urlList;

    private UrlManager() {
        loadUrls();
    }

    public static UrlManager getInstance() {
        if (instance == null) {
            instance = new UrlManager();
        }
        return instance;
    }

    private void loadUrls() {
        // Runs in the constructor, so saved entries are in the map before the first getInstance
        // call returns.
        int count = SessionStateManager.getInstance().getSavedStateCount(UrlEntity.class);
        for (int i = 0; i < count; ++i) {
            UrlEntity urlEntity = new UrlEntity();
            if (SessionStateManager.getInstance().restoreState(urlEntity)) {
                urls.put(urlEntity.getEntityId(), urlEntity);
                // Restored entries are saved again at the next pause, as fetched ones are.
                SessionStateManager.getInstance().addListener(urlEntity);
            }
        }
    }

    public void fetchUrls(Context context, LayerListener listener) {
        urlLoader.fetch(context, listener);
    }

    public void parseUrlList(JSONObject object) throws JSONException {
        JSONArray jsonUrlArray = object.getJSONArray("url_list");
        // A JSONException from getJSONArray, getJSONObject or getString ends parsing with earlier
        // entries already updated and urlList unchanged.
        for (int i = 0; i < jsonUrlArray.length(); ++i) {
            JSONObject jUrl = jsonUrlArray.getJSONObject(i);
            String id = jUrl.getString("id");
            UrlEntity url = null;
            // An existing entity is reused and re-parsed in place, so callers already holding it
            // see the new values.
            if (urls.containsKey(id)) {
                url = urls.get(id);
            } else {
                url = new UrlEntity();
            }

            url.parse(jUrl);
            urls.put(id, url);
            SessionStateManager.getInstance().addListener(url);
        }

        if (!object.isNull("url_list")) {
            urlList = object.getString("url_list");
        }
    }

    public UrlEntity getUrlById(String id) {
        return urls.containsKey(id) ? urls.get(id) : null;
    }
}
