/*
 * Reads the server address from the app's string resources through the application singleton, so
 * callers need no Context of their own.
 */
package config;

import jp.co.kintetsudept.app.kintetsudept.R;
import jp.pridatia.app.PridatiaApplication;

/**
 * The address of the URL table (API-01), the one address needed before UrlManager is filled. It is
 * the setting R.string.server_url (res/values/strings.xml), which points at the stand-in server on
 * this machine.
 */
public class ServerUrl {

    public static String getUrl() {
        return PridatiaApplication.getInstance().getString(R.string.server_url);
    }
}
