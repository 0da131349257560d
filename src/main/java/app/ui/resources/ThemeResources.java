package app.ui.resources;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

/**
 * Each lookup first tries AppCompatResources by resource id, then falls back to the TypedArray.
 */
public class ThemeResources {
    public static ColorStateList getColorStateList(Context context, TypedArray a, int index) {
        if (a.hasValue(index)) {
            // A resource id of 0 means the attribute is not a resource reference, so the cache is
            // skipped.
            int resourceId = a.getResourceId(index, 0);
            if (resourceId != 0) {
                // Try to load color state list by resource id
                ColorStateList value = AppCompatResources.getColorStateList(context, resourceId);
                // A cache miss returns null and falls through to a.getColorStateList.
                if (value != null) {
                    return value;
                }
            }
        }
        // Fallback to standard method
        return a.getColorStateList(index);
    }

    public static Drawable getDrawable(Context context, TypedArray a, int index) {
        if (a.hasValue(index)) {
            int resourceId = a.getResourceId(index, 0);
            if (resourceId != 0) {
                // Try to load drawable by resource id
                Drawable value = AppCompatResources.getDrawable(context, resourceId);
                // A cache miss falls through to a.getDrawable.
                if (value != null) 
                    return value;
            }
        }

        // Fallback to standard method
        return a.getDrawable(index);
    }
}
