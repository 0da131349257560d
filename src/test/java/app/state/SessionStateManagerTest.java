/*
 * Checks that SessionStateManager saves the UrlManager table into the InstanceKintetuAPP
 * preferences under status, in a form that does not show the URLs in plain text. Loading reads the
 * stored string and clears it. Each saved UrlEntity can then be restored into a new entity exactly
 * once.
 */
package app.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import app.coupon.model.UrlEntity;
import app.managers.UrlManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionStateManagerTest {

    @Test
    public void urlTableIsSavedEncryptedAndRestoredOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // One entry is parsed into the UrlManager singleton, which is what the save below writes.
        UrlManager.getInstance().parseUrlList(new JSONObject(
                "{\"url_list\":[{\"id\":\"API-31\",\"url\":\"http://127.0.0.1:18080/api/31/\",\"method\":\"POST\"}]}"));
        SessionStateManager.getInstance().save(context);

        SharedPreferences prefs = context.getSharedPreferences("InstanceKintetuAPP", Context.MODE_PRIVATE);
        String stored = prefs.getString("status", "");
        assertFalse(stored.isEmpty());
        // The stored value is not empty and does not contain the URL path, so the URL is not
        // written as plain text.
        assertFalse(stored.contains("api/31"));

        SessionStateManager.getInstance().load(context);
        // Loading removes the stored string, so it is read at most once.
        assertEquals("", prefs.getString("status", ""));
        assertEquals(1, SessionStateManager.getInstance().getSavedStateCount(UrlEntity.class));
        UrlEntity entity = new UrlEntity();
        // The first restore fills the entity with the saved id, URL and method. A second restore
        // returns false, because the one saved state has already been used.
        assertTrue(SessionStateManager.getInstance().restoreState(entity));
        assertEquals("API-31", entity.getEntityId());
        assertEquals("http://127.0.0.1:18080/api/31/", entity.getUrl());
        assertEquals("POST", entity.getMethod());
        assertFalse(SessionStateManager.getInstance().restoreState(new UrlEntity()));
    }
}
