/*
 * Holds the user id, token, derived hashed key, push id, a device UUID and a user type for the
 * whole process. The ids and the UUID load lazily from preferences and are saved back on request.
 * updateToken derives the hashed key from the token and the current user id.
 */
package app.managers;

import android.content.Context;

import app.card.PrefsHelper;
import app.crypto.StringCrypto;

import java.util.UUID;

public class UserSession {
    private static UserSession instance = null;

    private String userId = "";
    private String token;
    private String hashedKey = "";
    private String pushId = "";

    private String uuid = "";
    /**
     * 0 until setType runs; the managers read it for their new-items checks.
     */
    private int type;


    private UserSession() {

    }

    public static UserSession getInstance() {
        if (instance == null) {
            instance = new UserSession();
        }

        return instance;
    }

    public void updateToken(Context context, String _token) {
        this.token = _token;
        // Requires a non-null token of at least 12 characters, or substring throws. It uses userId
        // as it is now, so load or set the user id first. Example: token "abcdefghijklmn" hashes
        // "cdefghijkl:" followed by the user id.
        hashedKey = StringCrypto.hash(context, String.format("%s:%s", this.token.substring(2, 12), userId));
    }

    public void clearUserIds(Context context){
        for (String key : new String[]{"PREF_USER_ID", "PREF_UUID"}) {
            userId = "";
            uuid = "";

            PrefsHelper.removePref(context, key);
        }
    }

    public String getPushId(Context context) {
        // Falls back to preferences only while the field is empty. savePushId writes the
        // preference but not this field, so a loaded value stays until loadPushId runs again.
        if (pushId.length() == 0) {
            loadPushId(context);

            if (pushId.length() == 0) {
                return "";
            }
        }

        return pushId;
    }

    public String getHashedKey() {
        return hashedKey;
    }

    public String getToken() {
        return token;
    }

    public String getUuid(Context context) {
        if (uuid.length() == 0) {
            loadUuid(context);

            if (uuid.length() == 0) {
                // Generated only when neither memory nor preferences hold one, then saved, so
                // later launches reuse it.
                uuid = UUID.randomUUID().toString();
                saveUuid(context);
            }
        }

        return this.uuid;
    }

    public int getType() {
        return type;
    }

    public String getUserId(){
        return userId;
    }

    public void loadUserId(Context context) {
        userId =  PrefsHelper.getPrefString(context, "PREF_USER_ID");
    }

    public void loadPushId(Context context){
        pushId = PrefsHelper.getPrefString(context, "PREF_PUSH_ID");
    }

    public void loadUuid(Context context){
        uuid = PrefsHelper.getPrefString(context, "PREF_UUID");
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
    public void setToken(String token) { this.token = token; }
    public void setType(int type){ this.type = type; }
    public void saveUserId(Context context){
        PrefsHelper.putPrefString(context, "PREF_USER_ID", userId);
    }

    public void savePushId(Context context, String pushId){
        PrefsHelper.putPrefString(context, "PREF_PUSH_ID", pushId);
    }

    public void saveUuid(Context context){
        PrefsHelper.putPrefString(context, "PREF_UUID", uuid);
    }

}
