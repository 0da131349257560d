/*
 * True when flags and mask share any set bit; for example, flags 0x05 with mask 0x04 gives true.
 */
package app.util;

/**
 * Tests the bits of a page's button byte (WebViewBridge.resolveByte): 0x01 reload, 0x04 menu.
 */
public class Statistics {
    public static boolean hasFlag(byte flags, byte mask) {
        return (flags & mask) != 0;
    }
}
