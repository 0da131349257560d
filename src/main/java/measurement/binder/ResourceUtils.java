package measurement.binder;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.common.R;

public final class ResourceUtils
{
    public static final String getStringResource(String name, Resources resources, String packageName)
    {
        // Looks the string resource up by name; null when it is missing.
        int resourceId = resources.getIdentifier(name, "string", packageName);
        if (resourceId == 0) return null;
        // If the id cannot be resolved, the NotFoundException is swallowed and null is returned,
        // the same as when no such name exists.
        try
        {
            return resources.getString(resourceId);
        }
        catch (Resources.NotFoundException e)
        {
            return null;
        }
    }

    /**
     * Falls back to the context's package name when R.string.common_google_play_services_unknown_issue is not found in the
     * resources.
     */
    public static String getPackageNameForResources(Context context) {
        Resources resources = context.getResources();
        String appId;
        try {
            appId = resources.getResourcePackageName(R.string.common_google_play_services_unknown_issue);
        } catch (Resources.NotFoundException e) {
            appId = context.getPackageName();
        }
        return appId;
    }

}
