/*
 * Static helpers that read, write and remove int and String values in one app-private
 * SharedPreferences file.
 */
package app.card;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {

    //SharedPreferences
    public static void removePref(final Context context, final String key) {
        // apply() updates the in-memory copy at once and writes to disk in the background.
        getPreferences(context).edit().remove(key).apply();
    }

    //SharedPreferences
    private static SharedPreferences getPreferences(final Context context) {
        // Every helper goes through this one file name with MODE_PRIVATE, so all keys share a
        // single namespace.
        return context.getSharedPreferences("PridatiaPreference", Context.MODE_PRIVATE);
    }

    //SharedPreferences
    public static int getPrefInt(final Context context, final String key) {
        // A missing key reads as 0, the same as a stored 0.
        return getPreferences(context).getInt(key, 0);
    }

    //SharedPreferences
    public static String getPrefString(final Context context, final String key) {
        // A missing key reads as an empty string.
        return getPreferences(context).getString(key, "");
    }

    //SharedPreferences
    public static void putPrefInt(final Context context, final String key, final int val) {
        getPreferences(context).edit().putInt(key, val).apply();
    }

    //SharedPreferences
    public static void putPrefString(final Context context, final String key, final String val) {
        getPreferences(context).edit().putString(key, val).apply();
    }
}
