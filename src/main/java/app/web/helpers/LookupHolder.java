/*
 * Resolves an id to a URL string through the UrlManager singleton, returning an empty string when
 * no entity matches.
 */
package app.web.helpers;

import app.coupon.model.UrlEntity;
import app.managers.UrlManager;

public class LookupHolder {
    private UrlManager registry;

    public LookupHolder() {
        registry = UrlManager.getInstance();
    }

    public String lookupName(String uniqueId) {
        UrlEntity entity = registry.getUrlById(uniqueId);
        if (entity == null) {
            return "";
        }
        return entity.getUrl();
    }
}
