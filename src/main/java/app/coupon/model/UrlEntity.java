/*
 * A url and a method stored under an id. parse fills them from JSON, and saveState and
 * restoreFromState carry them through a Bundle using the same key layout.
 */
package app.coupon.model;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import app.state.Restorable;

public class UrlEntity implements Restorable {

    @Override
    public void restoreFromState(final Bundle bundle) {
        // A null bundle leaves the fields as they are.
        if (bundle != null) {
            // The id must be read first because it prefixes the other two keys: id "home" is
            // looked up as "home_URL" and "home_METHOD". If URL_ENTITY_ID is absent,
            // Bundle.getString gives null and the keys become "null_URL" and "null_METHOD".
            this.entityId = bundle.getString("URL_ENTITY_ID");
            this.url = bundle.getString(this.entityId + "_URL");
            this.method = bundle.getString(this.entityId + "_METHOD");
        }
    }

    @Override
    public void saveState(final Bundle bundle) {
        // Only one id slot exists per bundle, so saving a second entity into the same bundle
        // replaces which entity restoreFromState finds. A null bundle throws NullPointerException.
        bundle.putString("URL_ENTITY_ID", this.entityId);
        bundle.putString(this.entityId + "_URL", this.url);
        bundle.putString(this.entityId + "_METHOD", this.method);
    }

    private String entityId;
    private String url;
    private String method;

    public UrlEntity() {
        this.entityId = "";
        this.url = "";
        this.method = "";
    }

    /**
     * All three keys are required; a missing one throws JSONException after the fields read before
     * it have already been replaced.
     */
    public void parse(final JSONObject jsonObject) throws JSONException {
        this.entityId = jsonObject.getString("id");
        this.url = jsonObject.getString("url");
        this.method = jsonObject.getString("method");
    }

    public String getEntityId() {
        return this.entityId;
    }

    public String getMethod() {
        return this.method;
    }

    public String getUrl() {
        return this.url;
    }
}
