/*
 * Two fixed int constants, named as layout identifiers.
 */
package app.scan;

public final class ScanLayoutIds {
    public static final int LAYOUT_ONE = 2131493007;
    public static final int LAYOUT_TWO = 2131493008;
}
