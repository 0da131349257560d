/*
 * Attaches a ViewTagValue to a view under the shared tag key.
 */
package app.tag;

import android.view.View;

public final class ViewTagsKt {
    public static final void setViewTag( View view, ViewTagValue obj) {
        view.setTag(TagKeys.tagKey, obj);
    }
}
