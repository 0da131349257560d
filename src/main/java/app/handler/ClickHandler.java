/*
 * Every method reads and writes the preferences through PrefsHelper, so separate instances see the
 * same state. The only instance state is autoLock and open, which loadLockState and loadUnlocked
 * must fill before isUnlockedWithAutoLock gives a current answer. The screens count wrong entries
 * through countFailure, and the lock takes effect once that count reaches LIMIT. isLocked compares
 * the stored lock time with the last time passed to handle, and clears the lock itself once it has
 * run out.
 */
package app.handler;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import app.card.PrefsHelper;
import jp.pridatia.app.MainActivity;

/**
 * The passcode and lock store, kept in the app's preferences (PrefsHelper). The passcode screens,
 * the footer and side menu, the splash screen and the activity share it through new instances.
 *
 * Rules (the failure limit and the end of a lock are not given by the screens; they are decided
 * here):
 * - The passcode is four digits; "" means none (the reset stores "").
 * - A correct passcode, or a new one saved, opens the cards: the gate (PasscodeErrorFragment2)
 *   lets the user through without asking until the unlock ends. It ends when the app starts
 *   (attach, so the passcode is asked once per launch), on a lock and on the reset, and, with
 *   auto-lock on (setPasscodeMode 1), whenever the app is left (handlePause), so it is asked again
 *   on coming back. isUnlockedWithoutAutoLock tells the unlock under auto-lock off,
 *   isUnlockedWithAutoLock under auto-lock on.
 * - LIMIT (5) wrong entries in a row lock the store: no passcode is accepted and the cards stay
 *   closed. The screens store the lock with the session token, which is the server's time
 *   ("yyyyMMddHHmmss"); the lock ends LOCK_MINUTES (30) later on the server's clock, as the later
 *   replies bring it to handle(), or at once through the forgotten-passcode reset.
 * - A correct entry clears the count of wrong ones.
 */
public class ClickHandler {

    static final int LIMIT = 5;
    static final int LOCK_MINUTES = 30;

    /**
     * These are the preference keys; renaming one loses the value stored under the old key.
     */
    private static final String PASSCODE = "PASSCODE";
    private static final String MODE = "PASSCODE_MODE";
    private static final String FAILS = "PASSCODE_FAILS";
    private static final String LOCK = "PASSCODE_LOCK";
    private static final String OPEN = "PASSCODE_OPEN";
    private static final String SERVER_TIME = "PREF_SERVER_TIME";

    // What the gate's loads read, for isUnlockedWithAutoLock().
    private int autoLock;
    private boolean open;

    /**
     * Called after each reply that carries the server's time_string ("yyyyMMddHHmmss"), the same
     * value UserSession.getToken() holds and the passcode lock is stored with. It keeps that time as
     * the server's clock (PREF_SERVER_TIME), so that how long a lock has lasted is measured on the
     * server's clock, not the device's.
     */
    public void handle(Context context, String timeString) {
        // A reply without a time leaves the last known server time in place.
        if (timeString == null) return;
        PrefsHelper.putPrefString(context, SERVER_TIME, timeString);
    }

    /** At the app's start: the passcode entered in an earlier launch no longer opens the cards. */
    public void attach(Context context) {
        // Only the unlock is reset here. The fail count and the lock persist across launches, so a
        // lock survives a restart.
        PrefsHelper.putPrefInt(context, OPEN, 0);
    }

    /** The app is left: with auto-lock on, the cards close until the passcode is entered again. */
    public void handlePause(MainActivity activity) {
        if (isPasscodeEnabled(activity)) PrefsHelper.putPrefInt(activity, OPEN, 0);
    }

    public boolean hasPasscode(Context context) {
        return PrefsHelper.getPrefString(context, PASSCODE).length() > 0;
    }

    /**
     * Stores the passcode and opens the cards, as the user has just entered it. "" removes it and
     * ends a lock and the unlock (the reset). True when the store now holds it.
     */
    public boolean savePasscode(Context context, String passcode) {
        PrefsHelper.putPrefString(context, PASSCODE, passcode);
        // Saving always clears the wrong entries and any lock, so a new passcode starts with all
        // LIMIT attempts.
        PrefsHelper.putPrefInt(context, FAILS, 0);
        PrefsHelper.putPrefString(context, LOCK, "");
        PrefsHelper.putPrefInt(context, OPEN, passcode.length() > 0 ? 1 : 0);
        // Reads back what was stored, so the result reflects the preferences and not just the
        // argument.
        return passcode.equals(PrefsHelper.getPrefString(context, PASSCODE));
    }

    /** A match, when not locked, clears the wrong entries and opens the cards. */
    public boolean checkPasscode(Context context, String passcode) {
        // isLocked runs first, so a lock that has run out is cleared before the comparison. A
        // wrong entry is not counted here; the caller must call countFailure.
        if (isLocked(context) || !hasPasscode(context)
                || !PrefsHelper.getPrefString(context, PASSCODE).equals(passcode)) return false;
        PrefsHelper.putPrefInt(context, FAILS, 0);
        PrefsHelper.putPrefInt(context, OPEN, 1);
        return true;
    }

    public void countFailure(Context context) {
        PrefsHelper.putPrefInt(context, FAILS, PrefsHelper.getPrefInt(context, FAILS) + 1);
    }

    public void resetFails(Context context) {
        PrefsHelper.putPrefInt(context, FAILS, 0);
    }

    /**
     * Stores the lock with the session token (the server time it began at) and closes the cards.
     * A lock already stored keeps its first time, so showing the lock again does not lengthen it.
     */
    public void setLockToken(Context context, String token) {
        // Runs before the early return, so every call closes the cards even when a lock already
        // exists.
        PrefsHelper.putPrefInt(context, OPEN, 0);
        if (PrefsHelper.getPrefString(context, LOCK).length() > 0) return;
        // Without a token, the last server time passed to handle becomes the start of the lock.
        if (token == null || token.length() == 0) token = PrefsHelper.getPrefString(context, SERVER_TIME);
        PrefsHelper.putPrefString(context, LOCK, token);
    }

    /**
     * True from the LIMIT-th wrong entry until the reset or until the server's clock is
     * LOCK_MINUTES past the lock's time; a lock whose time is unknown lasts until the reset.
     */
    public boolean isLocked(Context context) {
        // Below LIMIT wrong entries nothing is locked, whatever lock time is stored.
        if (PrefsHelper.getPrefInt(context, FAILS) < LIMIT) return false;
        long since = minutesBetween(PrefsHelper.getPrefString(context, LOCK),
                PrefsHelper.getPrefString(context, SERVER_TIME));
        // Example: a lock stored at 12:00:00 and a server time of 12:29:59 on the same day give 29
        // minutes after integer division, so the store stays locked; 12:30:00 gives 30 and clears
        // the lock. An unparsable time gives -1, which also counts as locked.
        if (since < LOCK_MINUTES) return true;
        // Clearing both means the next wrong entries start a fresh count, and setLockToken can
        // store a new time instead of returning early.
        PrefsHelper.putPrefInt(context, FAILS, 0);
        PrefsHelper.putPrefString(context, LOCK, "");
        return false;
    }

    public boolean isPasscodeLocked(Context context) {
        return isLocked(context);
    }

    /** Auto-lock: 1 on (the cards close whenever the app is left), 0 off (the default). */
    public void setPasscodeMode(Context context, int mode) {
        PrefsHelper.putPrefInt(context, MODE, mode);
    }

    public boolean isPasscodeEnabled(Context context) {
        return PrefsHelper.getPrefInt(context, MODE) == 1;
    }

    /** Auto-lock off and the passcode entered in this launch: the gate does not ask. */
    public boolean isUnlockedWithoutAutoLock(Context context) {
        return !isPasscodeEnabled(context) && PrefsHelper.getPrefInt(context, OPEN) == 1;
    }

    /**
     * By what loadLockState and loadUnlocked read: auto-lock on and the app not left since the
     * passcode was entered, so the gate does not ask.
     */
    public boolean isUnlockedWithAutoLock() {
        // The fields start as 0 and false, so before either load has run this gives false.
        return autoLock == 1 && open;
    }

    public int loadFailCount(Context context) {
        return PrefsHelper.getPrefInt(context, FAILS);
    }

    /** Wrong entries left before the lock. */
    public int loadAttempts(Context context) {
        // max keeps the result at 0 once the count passes LIMIT. For example, 3 wrong entries
        // leave 2, and 7 leave 0.
        return Math.max(0, LIMIT - loadFailCount(context));
    }

    public int loadLockState(Context context) {
        autoLock = PrefsHelper.getPrefInt(context, MODE);
        return autoLock;
    }

    public boolean loadUnlocked(Context context) {
        open = PrefsHelper.getPrefInt(context, OPEN) == 1;
        return open;
    }

    public String loadToken(Context context) {
        return PrefsHelper.getPrefString(context, LOCK);
    }

    /** Minutes from one server time to a later one; -1 when either is not a server time. */
    private static long minutesBetween(String from, String to) {
        // A new format is built on each call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        try {
            // Integer division drops partial minutes; two times 90 seconds apart give 1.
            return (format.parse(to).getTime() - format.parse(from).getTime()) / 60000L;
        } catch (ParseException | NullPointerException e) {
            return -1;
        }
    }
}
