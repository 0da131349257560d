/*
 * Fixed attribute index constants and three int arrays. Each index from 0 to 3 fits the four-entry
 * arrays, while 0 alone fits the one-entry array.
 */
package app.scan;

public final class ScanStyleableIds {
    public static final int ATTR_INDEX_B = 0;
    public static final int ATTR_INDEX_C = 1;
    public static final int ATTR_INDEX_D = 2;
    public static final int ATTR_INDEX_E = 3;
    public static final int ATTR_INDEX_G = 0;
    public static final int ATTR_INDEX_H = 1;
    public static final int ATTR_INDEX_I = 2;
    public static final int ATTR_INDEX_J = 3;
    public static final int ATTR_INDEX_L = 0;
    public static final int[] ATTR_ARRAY_A = new int[]{
            2130969358, 2130969359, 2130969361, 2130969364
    };
    public static final int[] ATTR_ARRAY_B = new int[]{
            2130969360, 2130969362, 2130969365, 2130969366
    };
    public static final int[] ATTR_ARRAY_C = new int[]{
            2130969363
    };
}
