/*
 * Keeps a dialog title and message; each is filled from JSON only when its key is present, and
 * otherwise keeps its previous value, which starts empty.
 */
package app.coupon.model;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogMessage {

    private String message = "";
    private String title = "";

    public void parse(final JSONObject jsonObject) throws JSONException {
        if (jsonObject.has("title")) {
            this.title = jsonObject.getString("title");
        }
        if (jsonObject.has("message")) {
            this.message = jsonObject.getString("message");
        }
    }
}
