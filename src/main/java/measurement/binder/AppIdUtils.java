package measurement.binder;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.common.internal.Preconditions;

/**
 * Holds values derived from resources.
 */
public final class AppIdUtils {
    /**
     * Returns the value paired with the first key equal to str, where a null str matches only a
     * null key. Only the first min(keys, values) pairs are searched, so 3 keys and 2 values check
     * indices 0 and 1. Null means either no match or a matched null value.
     */
    public static String getStringResource(String str, String[] keys, String[] values) {
        Preconditions.checkNotNull(keys);
        Preconditions.checkNotNull(values);
        int min = Math.min(keys.length, values.length);
        for (int i = 0; i < min; i++) {
            String str2 = keys[i];
            if (str == null && str2 == null) {
                return values[i];
            }
            if (str != null && str.equals(str2)) {
                return values[i];
            }
        }
        return null;
    }

    /**
     * Returns the google_app_id string resource.
     *
     * @param context     context whose resources are searched
     * @param packagePath not used
     * @param appId       package to look the resource up in; the app's resource package when empty
     *
     * @return the resource value, or null if it is missing.
     */
    public static String getGoogleAppId(Context context, String packagePath, String appId) {
        Preconditions.checkNotNull(context);
        return ResourceUtils.getStringResource("google_app_id", context.getResources(),
                TextUtils.isEmpty(appId) ? ResourceUtils.getPackageNameForResources(context) : appId);
    }

}
