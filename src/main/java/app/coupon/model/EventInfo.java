/*
 * Describes one downloadable event and keeps it across app restarts. parseFrom fills it from a
 * server JSON object, savePrefs writes every field to preferences, loadPrefs reads them back, and
 * clearPrefs removes them and nulls the fields. All three preference methods use the same twenty
 * keys, so a key renamed in one must be renamed in the others. Callers then ask for the splash
 * file, the zip url and size, the message, a station's pair of lottery files, whether the event is
 * live at a given time, and whether another instance has the same id and version.
 */
package app.coupon.model;

import android.content.Context;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.card.PrefsHelper;

/**
 * Every field is a String, so an instance can go whole through Java serialization.
 */
public class EventInfo implements Serializable {

    /**
     * The id and the version together identify an event for isSameEvent.
     */
    private String eventId;
    private String eventVersion;
    /**
     * Both dates are kept as text and are parsed, with the pattern yyyyMMddHHmmss, only inside
     * isActiveAt.
     */
    private String startDate;
    private String expireDate;
    private String zipUrl;
    /**
     * Kept as text and turned into an int only by getZipSize.
     */
    private String zipSize;
    private String message;
    private String splashFile;
    /**
     * Six stations with two file names each; index n of getStationFiles picks station n+1, so 0
     * gives station01 and 5 gives station06.
     */
    private String station01Primary;
    private String station01Secondary;
    private String station02Primary;
    private String station02Secondary;
    private String station03Primary;
    private String station03Secondary;
    private String station04Primary;
    private String station04Secondary;
    private String station05Primary;
    private String station05Secondary;
    private String station06Primary;
    private String station06Secondary;

    /**
     * Until a field is set, getStationFiles throws NullPointerException for indices 0 to 5, while
     * the other readers return null, 0 or false.
     */
    public EventInfo() {
        this.eventId = null;
        this.eventVersion = null;
        this.startDate = null;
        this.expireDate = null;
        this.zipUrl = null;
        this.zipSize = null;
        this.message = null;
        this.splashFile = null;
        this.station01Primary = null;
        this.station01Secondary = null;
        this.station02Primary = null;
        this.station02Secondary = null;
        this.station03Primary = null;
        this.station03Secondary = null;
        this.station04Primary = null;
        this.station04Secondary = null;
        this.station05Primary = null;
        this.station05Secondary = null;
        this.station06Primary = null;
        this.station06Secondary = null;
    }

    /**
     * Every key is required. A missing key throws JSONException part-way, leaving the fields
     * before it updated and those after it unchanged. Each lottery_0N_1_file feeds the Primary
     * field of station N, and each lottery_0N_2_file feeds the Secondary one.
     */
    public void parseFrom(final JSONObject jsonObject) throws JSONException {
        this.eventId = jsonObject.getString("id");
        this.eventVersion = jsonObject.getString("version");
        this.startDate = jsonObject.getString("published_at");
        this.expireDate = jsonObject.getString("expired_at");
        this.zipUrl = jsonObject.getString("zip_url");
        this.zipSize = jsonObject.getString("zip_size");
        this.message = jsonObject.getString("message");
        this.splashFile = jsonObject.getString("splash_file");
        this.station01Primary = jsonObject.getString("lottery_01_1_file");
        this.station01Secondary = jsonObject.getString("lottery_01_2_file");
        this.station02Primary = jsonObject.getString("lottery_02_1_file");
        this.station02Secondary = jsonObject.getString("lottery_02_2_file");
        this.station03Primary = jsonObject.getString("lottery_03_1_file");
        this.station03Secondary = jsonObject.getString("lottery_03_2_file");
        this.station04Primary = jsonObject.getString("lottery_04_1_file");
        this.station04Secondary = jsonObject.getString("lottery_04_2_file");
        this.station05Primary = jsonObject.getString("lottery_05_1_file");
        this.station05Secondary = jsonObject.getString("lottery_05_2_file");
        this.station06Primary = jsonObject.getString("lottery_06_1_file");
        this.station06Secondary = jsonObject.getString("lottery_06_2_file");
    }

    /**
     * Removes the same twenty keys that savePrefs writes and loadPrefs reads.
     */
    public void clearPrefs(final Context context) {
        PrefsHelper.removePref(context, "PREF_EVENT_ID");
        PrefsHelper.removePref(context, "PREF_EVENT_VERSION");
        PrefsHelper.removePref(context, "PREF_EVENT_START_DATE");
        PrefsHelper.removePref(context, "PREF_EVENT_EXPIRED_DATE");
        PrefsHelper.removePref(context, "PREF_KEY_EVENT_ZIP_URL");
        PrefsHelper.removePref(context, "PREF_KEY_EVENT_ZIP_SIZE");
        PrefsHelper.removePref(context, "PREF_KEY_EVENT_MESSAGE");
        PrefsHelper.removePref(context, "PREF_EVENT_SPLASH_NAME");
        PrefsHelper.removePref(context, "PREF_EVENT_STATION_01_00");
        PrefsHelper.removePref(context, "PREF_EVENT_STATION_01_01");
        PrefsHelper.removePref(context, "PREF_EVENT_STATION_02_00");
        PrefsHelper.removePref(context, "PREF_EVENT_STATION_02_01");
        PrefsHelper.removePref(context, "PREF_EVENT_STATION_03_00");
        PrefsHelper.removePref(context, "PREF_EVENT_STATION_03_01");
        PrefsHelper.removePref(context, "PREF_EVENT_STATION_04_00");
        PrefsHelper.removePref(context, "PREF_EVENT_STATION_04_01");
        PrefsHelper.removePref(context, "PREF_EVENT_STATION_05_00");
        PrefsHelper.removePref(context, "PREF_EVENT_STATION_05_01");
        PrefsHelper.removePref(context, "PREF_EVENT_STATION_06_00");
        PrefsHelper.removePref(context, "PREF_EVENT_STATION_06_01");
        // Nulling the fields keeps this instance from still answering with the old event once its
        // stored copy is gone.
        this.eventId = null;
        this.eventVersion = null;
        this.startDate = null;
        this.expireDate = null;
        this.zipUrl = null;
        this.zipSize = null;
        this.message = null;
        this.splashFile = null;
        this.station01Primary = null;
        this.station01Secondary = null;
        this.station02Primary = null;
        this.station02Secondary = null;
        this.station03Primary = null;
        this.station03Secondary = null;
        this.station04Primary = null;
        this.station04Secondary = null;
        this.station05Primary = null;
        this.station05Secondary = null;
        this.station06Primary = null;
        this.station06Secondary = null;
    }

    public String getSplashFile() {
        return this.splashFile;
    }

    // Both lottery files of the station at the given index, or null if either is empty or the index is unknown
    public List<String> getStationFiles(final int n) {
        // A new list is built on each call, so callers may change the returned pair without
        // touching this object.
        final List<String> list = new ArrayList<>();
        switch (n) {
            case 0: {
                // A station counts only when both names are non-empty. For example, a primary
                // "a.png" with an empty secondary gives null, not a one-item list. A null name
                // throws NullPointerException here.
                if (this.station01Primary.length() <= 0 || this.station01Secondary.length() <= 0) {
                    return null;
                }
                // The primary name always comes first and the secondary second.
                list.add(this.station01Primary);
                list.add(this.station01Secondary);
                return list;
            }
            case 1: {
                if (this.station02Primary.length() <= 0 || this.station02Secondary.length() <= 0) {
                    return null;
                }
                list.add(this.station02Primary);
                list.add(this.station02Secondary);
                return list;
            }
            case 2: {
                if (this.station03Primary.length() <= 0 || this.station03Secondary.length() <= 0) {
                    return null;
                }
                list.add(this.station03Primary);
                list.add(this.station03Secondary);
                return list;
            }
            case 3: {
                if (this.station04Primary.length() <= 0 || this.station04Secondary.length() <= 0) {
                    return null;
                }
                list.add(this.station04Primary);
                list.add(this.station04Secondary);
                return list;
            }
            case 4: {
                if (this.station05Primary.length() <= 0 || this.station05Secondary.length() <= 0) {
                    return null;
                }
                list.add(this.station05Primary);
                list.add(this.station05Secondary);
                return list;
            }
            case 5: {
                if (this.station06Primary.length() <= 0 || this.station06Secondary.length() <= 0) {
                    return null;
                }
                list.add(this.station06Primary);
                list.add(this.station06Secondary);
                return list;
            }
            // Indices outside 0 to 5, negatives included, give null.
            default: {
                return null;
            }
        }
    }

    public String getMessage() {
        return this.message;
    }

    public int getZipSize() {
        // Null or empty text gives 0. Otherwise the text must be a decimal int: "1048576" gives
        // 1048576, while "1.5" or anything above 2147483647 throws NumberFormatException.
        if (this.zipSize != null && !this.zipSize.isEmpty()) {
            return Integer.parseInt(this.zipSize);
        }
        return 0;
    }

    public String getZipUrl() {
        return this.zipUrl;
    }

    public boolean isSameEvent(final EventInfo eventInfo) {
        // Both id and version must be non-null and equal in both objects. The same id with
        // versions "1" and "2" gives false, and two objects whose ids are both null also give
        // false.
        return eventInfo != null && this.eventId != null && this.eventId.equals(eventInfo.eventId) && this.eventVersion != null && this.eventVersion.equals(eventInfo.eventVersion);
    }

    public boolean isActiveAt(final Date date) {
        // If either date is missing, the event counts as inactive.
        if (this.startDate != null && this.expireDate != null) {
            try {
                // A new formatter is made on each call and uses the device's default time zone;
                // the pattern expects fourteen digits, year first and seconds last.
                final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                final Date start = simpleDateFormat.parse(this.startDate);
                final Date end = simpleDateFormat.parse(this.expireDate);
                // Both bounds are exclusive, so a date exactly at the start or the expiry moment
                // is not active.
                if (start.before(date) && end.after(date)) {
                    return true;
                }
            } catch (ParseException ex) {
            }
        }
        return false;
    }

    /**
     * Overwrites every field from the twenty keys that savePrefs writes, in the same field-to-key
     * pairing.
     */
    public void loadPrefs(final Context context) {
        this.eventId = PrefsHelper.getPrefString(context, "PREF_EVENT_ID");
        this.eventVersion = PrefsHelper.getPrefString(context, "PREF_EVENT_VERSION");
        this.startDate = PrefsHelper.getPrefString(context, "PREF_EVENT_START_DATE");
        this.expireDate = PrefsHelper.getPrefString(context, "PREF_EVENT_EXPIRED_DATE");
        this.zipUrl = PrefsHelper.getPrefString(context, "PREF_KEY_EVENT_ZIP_URL");
        this.zipSize = PrefsHelper.getPrefString(context, "PREF_KEY_EVENT_ZIP_SIZE");
        this.message = PrefsHelper.getPrefString(context, "PREF_KEY_EVENT_MESSAGE");
        this.splashFile = PrefsHelper.getPrefString(context, "PREF_EVENT_SPLASH_NAME");
        this.station01Primary = PrefsHelper.getPrefString(context, "PREF_EVENT_STATION_01_00");
        this.station01Secondary = PrefsHelper.getPrefString(context, "PREF_EVENT_STATION_01_01");
        this.station02Primary = PrefsHelper.getPrefString(context, "PREF_EVENT_STATION_02_00");
        this.station02Secondary = PrefsHelper.getPrefString(context, "PREF_EVENT_STATION_02_01");
        this.station03Primary = PrefsHelper.getPrefString(context, "PREF_EVENT_STATION_03_00");
        this.station03Secondary = PrefsHelper.getPrefString(context, "PREF_EVENT_STATION_03_01");
        this.station04Primary = PrefsHelper.getPrefString(context, "PREF_EVENT_STATION_04_00");
        this.station04Secondary = PrefsHelper.getPrefString(context, "PREF_EVENT_STATION_04_01");
        this.station05Primary = PrefsHelper.getPrefString(context, "PREF_EVENT_STATION_05_00");
        this.station05Secondary = PrefsHelper.getPrefString(context, "PREF_EVENT_STATION_05_01");
        this.station06Primary = PrefsHelper.getPrefString(context, "PREF_EVENT_STATION_06_00");
        this.station06Secondary = PrefsHelper.getPrefString(context, "PREF_EVENT_STATION_06_01");
    }

    public void savePrefs(final Context context) {
        // String.valueOf turns a null id or version into the text "null", which after loadPrefs is
        // a non-null value that isSameEvent compares like any other; the remaining fields are
        // passed as they are.
        PrefsHelper.putPrefString(context, "PREF_EVENT_ID", String.valueOf(this.eventId));
        PrefsHelper.putPrefString(context, "PREF_EVENT_VERSION", String.valueOf(this.eventVersion));
        PrefsHelper.putPrefString(context, "PREF_EVENT_START_DATE", this.startDate);
        PrefsHelper.putPrefString(context, "PREF_EVENT_EXPIRED_DATE", this.expireDate);
        PrefsHelper.putPrefString(context, "PREF_KEY_EVENT_ZIP_URL", this.zipUrl);
        PrefsHelper.putPrefString(context, "PREF_KEY_EVENT_ZIP_SIZE", this.zipSize);
        PrefsHelper.putPrefString(context, "PREF_KEY_EVENT_MESSAGE", this.message);
        PrefsHelper.putPrefString(context, "PREF_EVENT_SPLASH_NAME", this.splashFile);
        PrefsHelper.putPrefString(context, "PREF_EVENT_STATION_01_00", this.station01Primary);
        PrefsHelper.putPrefString(context, "PREF_EVENT_STATION_01_01", this.station01Secondary);
        PrefsHelper.putPrefString(context, "PREF_EVENT_STATION_02_00", this.station02Primary);
        PrefsHelper.putPrefString(context, "PREF_EVENT_STATION_02_01", this.station02Secondary);
        PrefsHelper.putPrefString(context, "PREF_EVENT_STATION_03_00", this.station03Primary);
        PrefsHelper.putPrefString(context, "PREF_EVENT_STATION_03_01", this.station03Secondary);
        PrefsHelper.putPrefString(context, "PREF_EVENT_STATION_04_00", this.station04Primary);
        PrefsHelper.putPrefString(context, "PREF_EVENT_STATION_04_01", this.station04Secondary);
        PrefsHelper.putPrefString(context, "PREF_EVENT_STATION_05_00", this.station05Primary);
        PrefsHelper.putPrefString(context, "PREF_EVENT_STATION_05_01", this.station05Secondary);
        PrefsHelper.putPrefString(context, "PREF_EVENT_STATION_06_00", this.station06Primary);
        PrefsHelper.putPrefString(context, "PREF_EVENT_STATION_06_01", this.station06Secondary);
    }
}
