/*
 * Reads a count reply: error is always read, and result and count only when error is 0; otherwise
 * title and message go into a fresh DialogMessage.
 */
package app.coupon.model;

import org.json.JSONException;
import org.json.JSONObject;

public class CountResponse {

    public int error;
    public int result;
    public int count;
    private DialogMessage errorDetail;

    public void parse(final JSONObject jsonObject) throws JSONException {
        this.errorDetail = new DialogMessage();
        this.error = jsonObject.getInt("error");
        // On a nonzero error, result and count keep the values from any earlier parse.
        if (this.error != 0) {
            this.errorDetail.parse(jsonObject);
            return;
        }
        this.result = jsonObject.getInt("result");
        this.count = jsonObject.getInt("count");
    }
}
