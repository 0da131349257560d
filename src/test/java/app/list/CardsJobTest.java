/*
 * Drives the app through AppSteps as a registered user, from the cards tab through the passcode
 * gate. Two cards are added through web pages, one card's page and the banner links are followed,
 * and a card is deleted from the menu. After each step the test compares the visible texts, read
 * through shown(). addCard waits for the cards screen to come back between additions.
 */
package app.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.handler.ClickHandler;
import app.web.WebMenuFragment2;
import app.web.WebPageFragment2;
import jp.co.kintetsudept.app.kintetsudept.R;
import jp.pridatia.app.AppDriver;
import jp.pridatia.app.AppSteps;

/**
 * J6: member cards, from the footer through the passcode gate: two cards added (WEB-05), a card's
 * page (WEB-06), the banner link (one without its action or url opens nothing), and a card
 * deleted from the settings (WEB-07).
 */
@RunWith(RobolectricTestRunner.class)
public class CardsJobTest {
    private final AppSteps user = new AppSteps();

    @After
    public void stop() {
        user.app.stop();
    }

    @Test
    public void addShowAndDeleteCards() throws Exception {
        // A passcode set on an earlier run (the passcode job sets one); this user has no card yet.
        new ClickHandler().savePasscode(RuntimeEnvironment.getApplication(), "1234");
        user.startRegistered("member-cards");
        user.await(TopicsFragment.class);
        user.click(R.id.cards);
        user.await(CardsFragment.class);
        assertEquals(Arrays.asList("マイル・抽選へ", "会員証を追加"), shown());

        user.item(0);
        user.await(PasscodeFragment2.class);
        user.pin("1111");
        // A wrong pin stays on the passcode screen and shows the mismatch message; the right one
        // follows.
        assertTrue(shown().contains("パスコードが一致しません"));
        user.pin("1234");
        addCard("ポイントカードを登録する");
        user.item(1);
        addCard("友の会カードを登録する");
        assertEquals(Arrays.asList("マイル・抽選へ", "ポイントカード", "友の会カード", "会員証を追加"), shown());

        user.item(0);
        WebView page = user.await(WebMenuFragment2.class).getView().findViewById(R.id.content_web);
        String card = user.finishLoad(page);
        assertTrue(card.contains("カード番号 card1"));
        user.follow(page, card, "戻る");
        WebView banner = user.await(CardsFragment.class).getView().findViewById(R.id.content_web);
        user.follow(banner, user.finishLoad(banner), "オンラインショップ");
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // getNextStartedActivity pops the started intent, so the queue is empty again before the
        // checks below.
        assertEquals("https://shop.example/", opened.getDataString());
        // banner links without a numeric action, or action 18 without its url, open nothing
        AppDriver.followLink(banner, "pridatia-app://?url=https%3A%2F%2Fshop.example%2F");
        AppDriver.followLink(banner, "pridatia-app://?action=18");
        user.app.settle(300);
        // Null here means neither bare link started any activity after the shop link's intent was
        // taken.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(user.screen() instanceof CardsFragment);

        user.menu(10);
        user.await(MenuFragment.class);
        user.tapRow(4);
        user.await(CardsDeleteFragment.class);
        user.item(1);
        WebView delete = user.await(WebPageFragment2.class).getView().findViewById(R.id.content_web);
        String html = user.follow(delete, user.finishLoad(delete), "削除する");
        user.follow(delete, html, "OK");
        user.await(CardsDeleteFragment.class);
        // The delete list now shows the back entry and only the remaining card.
        assertEquals(Arrays.asList("戻る", "ポイントカード"), shown());
        user.menu(2);
        user.await(CardsFragment.class);
        // Back on the cards tab, the deleted card is gone and the add entry is still last.
        assertEquals(Arrays.asList("マイル・抽選へ", "ポイントカード", "会員証を追加"), shown());
    }

    /** The screen's texts below the header and footer (QR, and the five tabs). */
    private List<String> shown() {
        List<String> texts = user.texts();
        // Throws IndexOutOfBoundsException if fewer than six texts are on screen.
        return texts.subList(6, texts.size());
    }

    /**
     * Opens the add page, follows the given link and confirms with OK, then waits up to 15000 for
     * the cards screen with more than two entries. The wait's result isn't asserted; the list
     * assertion that follows catches a card that never appeared.
     */
    private void addCard(String link) throws Exception {
        WebView page = user.await(WebMenuFragment2.class).getView().findViewById(R.id.content_web);
        String added = user.follow(page, user.finishLoad(page), link);
        user.follow(page, added, "OK");
        user.app.settleUntil(() -> user.screen() instanceof CardsFragment && shown().size() > 2, 15000);
    }
}
