/*
 * Parses hand-built coupon replies into CouponStore, reading entries by section index and row. The
 * sections are store, favorite and all, in that order, so section 0 is store and section 1 is
 * favorite.
 */
package app.card;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class CouponStoreTest {

    /**
     * store and favorite take raw coupon JSON (empty for none); all is always empty, and store's
     * total_count is fixed at 1.
     */
    private static JSONObject reply(String store, String favorite) throws Exception {
        return new JSONObject("{\"error\":0,\"time\":1,\"time_string\":\"20240101120000\",\"coupons\":{"
                + "\"store\":{\"total_count\":1,\"coupons\":[" + store + "]},"
                + "\"favorite\":{\"coupons\":[" + favorite + "]},\"all\":{\"coupons\":[]}}}");
    }

    @Test
    public void tagsAreReadFromEachTag() throws Exception {
        CouponStore store = new CouponStore();
        store.parseCoupons(reply("{\"id\":7,\"coupon_id\":70,\"title\":\"T\",\"tags\":["
                + "{\"id\":1,\"type\":\"store\",\"name\":\"A\"},{\"type\":\"area\",\"name\":\"B\"}]}", ""));

        assertEquals(7, store.getId(0, 0));
        assertEquals("AB", store.getTagNames(0, 0));
        // A tag's id and type are read into its number and row fields.
        assertEquals(1, store.getTags(0, 0).get(0).number);
        assertEquals("store", store.getTags(0, 0).get(0).row);
        // The second tag has no id and is still kept, after the first.
        assertEquals("area", store.getTags(0, 0).get(1).row);
    }

    @Test
    public void favoriteWithNegativeCouponIdIsDropped() throws Exception {
        CouponStore store = new CouponStore();
        store.parseCoupons(reply("", ""));
        store.parseFavorites(reply("", "{\"id\":5,\"coupon_id\":-1},{\"id\":6,\"coupon_id\":60}"));

        // The entry with coupon_id -1 is dropped, so the id-6 entry sits at row 0 of section 1.
        assertEquals(6, store.getId(1, 0));
        assertEquals(60, store.getCouponId(1, 0));
    }
}
