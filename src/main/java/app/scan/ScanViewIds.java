/*
 * Four fixed int constants, named as view identifiers, used as plain values.
 */
package app.scan;

public final class ScanViewIds {
    public static final int VIEW_ONE = 2131099869;
    public static final int VIEW_TWO = 2131099870;
    public static final int VIEW_THREE = 2131099873;
    public static final int VIEW_FOUR = 2131099874;
}
