/*
 * Exposes the resource id that serves as the key for view tags.
 */
package app.tag;

import jp.co.kintetsudept.app.kintetsudept.R;

public final class TagKeys {
    public static final int tagKey = R.id.tag;
}
