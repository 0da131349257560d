/*
 * One fixed int, opened as a raw sound resource by BeepPlayer.
 */
package app.scan;

public final class ScanRawIds {
    public static final int BEEP_SOUND = 2131689473;
}
