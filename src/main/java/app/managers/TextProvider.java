/*
 * Lazily created singleton, synchronized on creation, that returns an entry of
 * ScreenIds.mainPageCodes with a slash appended.
 */
package app.managers;

import app.screen.ScreenIds;

/**
 * Fixed texts by index: the screen codes of ScreenIds.mainPageCodes, each closed by "/". A screen
 * that opens a page puts one in front of an id to say where the page was opened from (its
 * Referer): 13 ("8-1") a push, 9 ("3-B") a notice tab, 5 ("2-B") a coupon tab, 0 ("1-1") a QR code.
 */
public class TextProvider {
    private static TextProvider instance;

    public static synchronized TextProvider getInstance() {
        if (instance == null) {
            instance = new TextProvider();
        }
        return instance;
    }

    public String getText(int index) {
        // index must lie within mainPageCodes or the array access throws; getText(n) is
        // mainPageCodes[n] followed by "/".
        return ScreenIds.mainPageCodes[index] + "/";
    }
}
