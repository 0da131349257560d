/*
 * Feeds hand-built JSON replies to the app's list parsers and checks three rules. Entries a parser
 * drops are left out of its count. Image URLs come back unchanged. CategoryList puts known
 * category titles in a fixed order, keeps unknown ones after them, and keeps every section.
 */
package app.card;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class ReplyListsTest {

    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    @Test
    public void countsLeaveOutDroppedEntries() throws Exception {
        CardListResponse cards = new CardListResponse();
        cards.parseCards(json("{\"error\":0,\"cards\":[{\"card_access_key\":\"\",\"name\":\"A\"},"
                + "{\"card_access_key\":\"k2\",\"name\":\"B\"}]}"));
        // The entry with an empty access key is dropped, so the count is 1 and index getCount() -
        // 1 = 0 is B.
        assertEquals(1, cards.getCount());
        assertEquals("B", cards.getName(cards.getCount() - 1));

        LinkList links = new LinkList();
        links.parseLinks(json("{\"error\":0,\"links\":[{\"page_id\":-1,\"title\":\"A\"},{\"page_id\":2,\"title\":\"B\"}]}"));
        assertEquals(1, links.getCount());
        assertEquals("B", links.getTitle(links.getCount() - 1));

        ShopList shops = new ShopList();
        shops.parseShops(json("{\"error\":0,\"total_count\":2,\"stores\":[{\"id\":1,\"name\":\"\",\"is_favorite\":0},"
                + "{\"id\":2,\"name\":\"B\",\"is_favorite\":1}]}"));
        assertEquals(1, shops.getCount());
        assertEquals("B", shops.getName(shops.getCount() - 1));

        LotteryHistoryList histories = new LotteryHistoryList();
        histories.parseHistories(json("{\"error\":0,\"lotteryHistories\":[{\"coupon_title\":\"\",\"created_on\":\"20240101\"},"
                + "{\"coupon_title\":\"B\",\"created_on\":\"20240102\"}]}"));
        assertEquals(1, histories.getCount());
        assertEquals("B", histories.getCouponTitle(histories.getCount() - 1));
    }

    @Test
    public void imageUrlsKeepQueryAndEscapes() throws Exception {
        // Holds a percent escape and a query with '&'; every parser must return it character for
        // character.
        String url = "https://img.example/a%20b.png?w=1&h=2";

        LinkList links = new LinkList();
        links.parseLinks(json("{\"error\":0,\"links\":[{\"page_id\":1,\"title\":\"A\",\"image_url\":\"" + url + "\"}]}"));
        assertEquals(url, links.getImageUrl(0));

        LotteryResponse lottery = new LotteryResponse();
        lottery.parseLottery(json("{\"error\":0,\"lottery_result\":\"hit\",\"result_image\":{\"image_movie_url\":\"" + url + "\"}}"));
        assertEquals(url, lottery.getResultImageUrl());
        lottery.parseLotteryImages(json("{\"error\":0,\"lottery_images\":[{\"image_movie_url\":\"" + url + "\"}]}"));
        assertEquals(url, lottery.getLotteryImageUrl(0));
    }

    /**
     * Builds a reply whose categories get ids c0, c1, … in argument order, each with an empty
     * section keyed by its id beside the categories array; for ("A", "B") that gives ids c0 and c1
     * and top-level keys "c0" and "c1".
     */
    private static String categories(String... titles) {
        StringBuilder list = new StringBuilder(), sections = new StringBuilder();
        for (int i = 0; i < titles.length; i++) {
            list.append(i == 0 ? "" : ",").append("{\"id\":\"c").append(i).append("\",\"title\":\"").append(titles[i]).append("\"}");
            sections.append(",\"c").append(i).append("\":{\"total_count\":0,\"announces\":[]}");
        }
        return "{\"error\":0,\"time\":1,\"time_string\":\"20240101120000\",\"categories\":[" + list + "]" + sections + "}";
    }

    @Test
    public void knownCategoriesComeFirstAndNoneIsLost() throws Exception {
        CategoryList extra = new CategoryList();
        extra.parseCategories(json(categories("その他", "システム", "全て", "店舗", "重要")));
        // Expected order by title: 全て (c2), 重要 (c4), 店舗 (c3), システム (c1), then the unknown その他 (c0)
        // last.
        assertEquals("c2 c4 c3 c1 c0", ids(extra));
        // The unknown category at index 4 still has its section, with 0 announcements.
        assertEquals(0, extra.getAnnounceCount(4));

        CategoryList fewer = new CategoryList();
        fewer.parseCategories(json(categories("システム", "全て", "重要")));
        // With only three known titles, the same relative order holds: 全て (c1), 重要 (c2), システム
        // (c0).
        assertEquals("c1 c2 c0", ids(fewer));
        assertEquals(0, fewer.getAnnounceCount(2));
    }

    private static String ids(CategoryList list) {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < list.getCategoryCount(); i++) ids.append(i == 0 ? "" : " ").append(list.getCategoryId(i));
        return ids.toString();
    }
}
