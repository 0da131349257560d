/*
 * Converts the state Bundles of Restorable objects into one JSONObject and back. encode groups the
 * Bundles under each object's runtime class name and appends them to a JSON array in list order,
 * so several instances of one class share a key. decode rebuilds a list of Bundles for every key,
 * in the same order. Only int, boolean and String values survive decoding, because putValue
 * ignores every other value type.
 */
package app.state;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BundleJsonCodec {

    /**
     * クラスごとに保存された配列があればそれを取得、なければ新規作成
     *
     * @param output 現在保存されているJSONルート
     * @param l      Restorable インターフェースを実装するFragmentなど
     * @return 保存済みの状態リストが入った JSONArray
     */
    private JSONArray getOrCreateArray(JSONObject output, Restorable l) throws JSONException {
        // A newly created array is not stored in output here; the caller has to put it back under
        // the same key, as encode does.
        String key = l.getClass().getName();
        if (output.has(key)) {
            return output.getJSONArray(key);
        }
        return new JSONArray();
    }

    /**
     * JSONObjectからキーをすべて取得
     *
     * @param obj JSONオブジェクト
     * @return キーのリスト
     */
    private ArrayList<String> keysOf(JSONObject obj) {
        ArrayList<String> result = new ArrayList<>();
        for (Iterator<String> it = obj.keys(); it.hasNext(); ) {
            result.add(it.next());
        }
        return result;
    }

    /**
     * JSONArrayからBundleリストへ復元
     *
     * @param key   クラス名のキー
     * @param input 保存されたJSONObject
     * @return 復元されたBundleのリスト
     */
    private ArrayList<Bundle> parseBundles(String key, JSONObject input) throws JSONException {
        ArrayList<Bundle> list = new ArrayList<>();
        // Throws JSONException when the value under key is not an array or an element is not an
        // object, which aborts the whole decode.
        JSONArray arr = input.getJSONArray(key);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.getJSONObject(i);
            ArrayList<String> innerKeys = keysOf(obj);
            Bundle entry = new Bundle();
            for (String innerKey : innerKeys) {
                putValue(entry, innerKey, obj.get(innerKey));
            }
            list.add(entry);
        }
        return list;
    }

    /**
     * Bundleに対して型に応じてput
     *
     * @param bundle Bundle
     * @param key    キー
     * @param val    値
     */
    private void putValue(Bundle bundle, String key, Object val) {
        // A value of any other type, such as a Long, a Double, a nested object or JSONObject.NULL,
        // matches no branch and is left out of the Bundle.
        if (val instanceof Integer) {
            bundle.putInt(key, (int) val);
        } else if (val instanceof Boolean) {
            bundle.putBoolean(key, (boolean) val);
        } else if (val instanceof String) {
            bundle.putString(key, (String) val);
        }
    }

    /**
     * BundleをJSONに変換
     *
     * @param bundle Bundle
     * @return JSONObject
     */
    private JSONObject bundleToJson(Bundle bundle) throws JSONException {
        JSONObject obj = new JSONObject();
        for (String key : bundle.keySet()) {
            // Bundle.get is untyped, so each value goes to JSONObject.put as it is; a null value
            // removes the key instead of storing it.
            obj.put(key, bundle.get(key));
        }
        return obj;
    }

    /**
     * Listenerとその保存状態 → JSONObject に変換
     *
     * @param listeners 状態リスナーリスト
     * @param bundles   各リスナーの Bundle
     * @return JSONObject に変換された状態
     */
    public JSONObject encode(ArrayList<Restorable> listeners, ArrayList<Bundle> bundles) throws JSONException {
        JSONObject output = new JSONObject();
        // bundles must hold at least as many entries as listeners, matched by index; a shorter
        // list makes bundles.get throw.
        for (int i = 0; i < listeners.size(); i++) {
            Restorable listener = listeners.get(i);
            Bundle bundle = bundles.get(i);
            String key = listener.getClass().getName();

            // Example: listeners of classes A, B, A give {A:[b0,b2], B:[b1]}, because the second A
            // finds the array already created for the first.
            JSONArray entry = getOrCreateArray(output, listener);
            entry.put(bundleToJson(bundle));
            output.put(key, entry);
        }
        return output;
    }

    /**
     * JSONObject → クラスごとのBundleリストへ変換
     *
     * @param input 入力JSONObject
     * @return クラス名 -> BundleのArrayListマップ
     */
    public Map<String, ArrayList<Bundle>> decode(JSONObject input) throws JSONException {
        Map<String, ArrayList<Bundle>> output = new HashMap<>();
        ArrayList<String> keys = keysOf(input);
        for (String key : keys) {
            ArrayList<Bundle> list = parseBundles(key, input);
            output.put(key, list);
        }
        return output;
    }
}
