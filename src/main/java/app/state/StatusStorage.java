/*
 * Stores the session JSON as one encrypted string in private shared preferences and hands it back
 * to a single read.
 */
package app.state;

import android.content.Context;
import android.content.SharedPreferences;

import app.crypto.StringCrypto;

import jp.pridatia.app.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusStorage {
    private static final String KEY_STATUS = "status";
    private static final String PREF_NAME = "InstanceKintetuAPP";

    private SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public JSONObject read(Context context) {
        String encrypted = getPrefs(context).getString(KEY_STATUS, "");
        JSONObject result = null;
        // An empty stored string means nothing was saved, so result stays null; anything thrown by
        // getKey or decrypt is outside the try and reaches the caller.
        if (!encrypted.isEmpty()) {
            String key = StringCrypto.getKey(context);
            String json = StringCrypto.decrypt(key, encrypted);
            try {
                result = new JSONObject(json);
            } catch (JSONException ignored) {
            } catch (Exception e) {
                MainActivity.showErrorDialog(context);
                return null;
            }
        }
        // Clearing the whole preferences file after reading means stored state serves one load
        // only; a JSONException still reaches this line, while other parse exceptions return
        // before it.
        getPrefs(context).edit().clear().apply();
        return result;
    }

    public void write(Context context, JSONObject obj) {
        String json = obj.toString();
        String encrypted = StringCrypto.encrypt(StringCrypto.getKey(context), json);
        // apply writes asynchronously and replaces any earlier status value.
        getPrefs(context).edit().putString(KEY_STATUS, encrypted).apply();
    }
}
