/*
 * Session data of the app user. parse reads only app_user_id, so appUserId stays null until a
 * parse succeeds, and the other fields keep their constructor values, with active starting false.
 */
package app.coupon.model;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSession {

    private String appUserId;
    private String displayName;
    private boolean loggedIn;
    private String locale;
    private boolean active;

    public UserSession() {
        this.displayName = "";
        this.loggedIn = false;
        this.active = false;
        this.locale = "";
    }

    public void parse(final JSONObject jsonObject) throws JSONException {
        this.appUserId = jsonObject.getString("app_user_id");
    }

    public String getAppUserId() {
        return this.appUserId;
    }

    public boolean isActive() {
        return this.active;
    }
}
