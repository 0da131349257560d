/*
 * Two key events a keypad reports: a digit, or delete.
 */
package keypad;

/**
 * What pin.PinKeypad reports: a digit key (0-9) or the delete key.
 */
public interface KeypadCallback {
    void onDigit(int digit);

    void onDelete();
}
