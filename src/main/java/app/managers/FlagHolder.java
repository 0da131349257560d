/*
 * Keeps two process-wide boolean flags in static fields; static setters write them, and both start
 * false.
 */
package app.managers;

public class FlagHolder {
    private static boolean visibleFlag;
    private static boolean activeFlag;

    public static void setVisibleFlag(boolean bVisibleFlag) {
        visibleFlag = bVisibleFlag;
    }

    public static void setActiveFlag(boolean bActiveFlag) {
        activeFlag = bActiveFlag;
    }
}
