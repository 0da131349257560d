/*
 * Three fixed int constants, named as string identifiers.
 */
package app.scan;

public final class ScanStringIds {
    public static final int STRING_ONE = 2131755195;
    public static final int STRING_TWO = 2131755196;
    public static final int STRING_THREE = 2131755197;
}
