/*
 * Keeps one process-wide registry of Restorable objects and the state read back from storage. save
 * asks every registered object for a Bundle, encodes the Bundles through BundleJsonCodec and
 * writes the result. load reads and decodes it into savedStates, a map from class name to a list
 * of Bundles, which restoreState then consumes one Bundle at a time.
 */
package app.state;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.pridatia.app.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * アプリのセッション状態（各 Restorable の状態）を保存・復元するマネージャ
 */
public class SessionStateManager {

    private static SessionStateManager instance;
    private ArrayList<Restorable> listeners = new ArrayList<>();
    private BundleJsonCodec bundleCodec = new BundleJsonCodec();
    /**
     * Stays empty until load decodes stored state; restoreState removes entries from these lists
     * as they are used.
     */
    private Map<String, ArrayList<Bundle>> savedStates = new HashMap<>();
    private StatusStorage storage = new StatusStorage();

    private SessionStateManager() {
    }

    public static SessionStateManager getInstance() {
        if (instance == null) {
            instance = new SessionStateManager();
        }
        return instance;
    }

    /**
     * 状態保存対象の Restorable を登録
     */
    public void addListener(Restorable l) {
        // Duplicates are detected with equals, so an object registered twice is saved only once.
        if (listeners.contains(l)) return;
        listeners.add(l);
    }

    /**
     * 保存されたセッション状態を読み込む
     */
    public void load(Context context) {
        // Registered listeners stay (a recreated activity's next pause saves them again).
        try {
            JSONObject json = storage.read(context);
            if (json != null) {
                // If decode throws JSONException, the previous map is kept and nothing is
                // reported.
                savedStates = bundleCodec.decode(json);
            }
        } catch (JSONException ignored) {

        } catch (Exception e) {
            MainActivity.showErrorDialog(context);
        }
    }

    public int getSavedStateCount(java.lang.Class<?> clazz) {
        ArrayList<Bundle> items = savedStates.get(clazz.getName());
        return items != null ? items.size() : 0;
    }

    /**
     * 各 Restorable の状態を保存
     */
    public void save(Context context) {
        ArrayList<Bundle> bundles = new ArrayList<>();
        for (Restorable l : listeners) {
            Bundle output = new Bundle();
            // Each object fills a fresh Bundle, and bundles keeps the same index order as
            // listeners, which encode relies on.
            l.saveState(output);
            bundles.add(output);
        }
        try {
            JSONObject json = bundleCodec.encode(listeners, bundles);
            storage.write(context, json);
        } catch (JSONException ignored) {

        } catch (Exception e) {
            MainActivity.showErrorDialog(context);
        }
    }

    /**
     * 状態復元を試みる
     */
    public boolean restoreState(Restorable listener) {
        String key = listener.getClass().getName();
        ArrayList<Bundle> states = savedStates.get(key);
        if (states == null || states.isEmpty()) {
            return false;
        }

        // The last Bundle of the class is taken first: with [b0, b1] saved, the first call
        // restores b1, the second b0, and later calls return false.
        Bundle latest = states.get(states.size() - 1);
        states.remove(states.size() - 1);
        savedStates.put(key, states);
        listener.restoreFromState(latest);
        return true;
    }
}
