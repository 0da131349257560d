/*
 * Keeps two cookie sets. The API replies' cookies live in an ordered map: load fills it once from
 * PREF_COOKIE, log merges each reply's Set-Cookie values into it, and getCookie joins it into one
 * header. The web pages' cookies stay in the WebView CookieManager, read for the page last noted
 * by hasCookie or logEvent. saveCookies copies them to PREF_WEB_COOKIE, and loadCookie with
 * setCookie puts them back into the jar. Callers share one instance from getInstance, and the
 * preferences are reached through the application object whenever no context is passed.
 */
package analytics;

import android.content.Context;
import android.webkit.CookieManager;

import app.card.PrefsHelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.pridatia.app.PridatiaApplication;

/**
 * The cookie store of the API calls. log keeps the name=value part of every Set-Cookie header of a
 * reply, and getCookie gives them back as the Cookie header of the next request. The cookies are
 * kept in the app's preferences (PrefsHelper, PREF_COOKIE), so they outlive the process.
 */
public class AnalyticsLogger {
    /**
     * Created by the first getInstance call and kept for the life of the process, so every caller
     * shares the same cookie map and page.
     */
    private static AnalyticsLogger instance = null;

    /**
     * Null until load first runs. Keys are cookie names, so a later cookie with the same name
     * replaces the value but keeps its first place in the header order.
     */
    private LinkedHashMap<String, String> cookies = null;
    /** The web page last looked at (hasCookie) or opened (logEvent): saveCookies keeps its cookies. */
    private String page = null;

    public static AnalyticsLogger getInstance() {
        if (instance == null) {
            instance = new AnalyticsLogger();
        }
        return instance;
    }

    /**
     * headers are the reply's header fields, null when it had no body. id names the API of the call
     * (e.g. "API-23"); a cookie is kept the same whichever API set it.
     */
    public void log(Map<String, List<String>> headers, String id) {
        if (headers == null) return;
        load();
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) continue;
            for (String value : header.getValue()) {
                // Only the text before the first ';' is kept, so "sid=abc; Path=/; HttpOnly"
                // stores sid -> abc and the attributes are dropped.
                put(value.split(";", 2)[0]);
            }
        }
        // The whole map is written back after every reply, even one with no Set-Cookie, so the
        // preference always matches the map in memory.
        PrefsHelper.putPrefString(getContext(), "PREF_COOKIE", getCookie());
    }

    public String getCookie() {
        load();
        StringBuilder cookie = new StringBuilder();
        // Example: the map {sid=abc, lang=ja} gives "sid=abc; lang=ja", in the order the names
        // were first put.
        for (Map.Entry<String, String> entry : cookies.entrySet()) {
            if (cookie.length() > 0) cookie.append("; ");
            cookie.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return cookie.toString();
    }

    /** Lets the web pages' cookie jar (shared by every WebView) take cookies. */
    public void initialize(Context context) {
        CookieManager.getInstance().setAcceptCookie(true);
    }

    /** True when the web cookie jar holds a cookie for the page at url. */
    public boolean hasCookie(String url) {
        page = url;
        return CookieManager.getInstance().getCookie(url) != null;
    }

    /** The web cookies saved by saveCookies ("name=value; ..."), "" when none were. */
    public String loadCookie(Context context) {
        return PrefsHelper.getPrefString(context != null ? context : getContext(), "PREF_WEB_COOKIE");
    }

    /** Puts each "name=value" pair of cookie into the web cookie jar for url. */
    public void setCookie(String url, String cookie) {
        // Splits on "; " exactly, the separator getCookie writes, so pairs joined by a bare ';'
        // stay together as one pair.
        for (String pair : cookie.split("; ")) {
            CookieManager.getInstance().setCookie(url, pair);
        }
    }

    /** Keeps the cookies of the last page in the preferences, so that a later session gets them back. */
    public void saveCookies(Context context) {
        // With no page noted yet, or no cookie for that page, nothing is written and the saved
        // value keeps what it had.
        String cookie = page == null ? null : CookieManager.getInstance().getCookie(page);
        if (cookie == null) return;
        PrefsHelper.putPrefString(context != null ? context : getContext(), "PREF_WEB_COOKIE", cookie);
        // flush asks the jar to write its own cookies to storage too, not only to the preferences.
        CookieManager.getInstance().flush();
    }

    /** Notes the page a web view has started to show. */
    public void logEvent(String url) {
        page = url;
    }

    private void load() {
        // The preference is read only once per process. After that the map in memory is what
        // counts, and log writes it back.
        if (cookies != null) return;
        cookies = new LinkedHashMap<>();
        // Each saved piece goes through put, so a piece without '=' is skipped.
        for (String pair : PrefsHelper.getPrefString(getContext(), "PREF_COOKIE").split("; ")) {
            put(pair);
        }
    }

    private void put(String pair) {
        // eq > 0 rejects both a missing '=' (-1) and an empty name ("=x"). Example: " lang = ja"
        // stores lang -> ja after trim, and "a=" stores a with an empty value.
        int eq = pair.indexOf('=');
        if (eq > 0) cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
    }

    private static Context getContext() {
        return PridatiaApplication.getInstance();
    }
}
