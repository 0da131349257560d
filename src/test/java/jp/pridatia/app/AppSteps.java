/*
 * Wraps an AppDriver with one method per user action, each ending in a short settle so the app has
 * reacted before the next step. await() is where a test waits for a given screen. The WebView
 * methods chain: finishLoad() fetches the page the app last loaded and returns its HTML, and
 * follow() finds a link in that HTML and either hands it to the app's client or loads and fetches
 * it in turn. Every method acts on the screen in the activity's container, so the app must have
 * been launched first.
 */
package jp.pridatia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.kintetsudept.app.kintetsudept.R;
import standin.StandInServer;

/**
 * Test helper for the job tests: what a user does on the app's screens (footer, side menu, rows,
 * PIN pad, dialogs), and what the phone's WebView does with a page the app loads (fetches it with
 * the app's headers, tells the app's WebViewClient, follows a link the user taps).
 */
public class AppSteps {
    /**
     * Indexed by digit value, so DIGITS[7] is the button for 7; pin() reaches it with c - '0'.
     */
    private static final int[] DIGITS = {R.id.no_0, R.id.no_1, R.id.no_2, R.id.no_3, R.id.no_4,
            R.id.no_5, R.id.no_6, R.id.no_7, R.id.no_8, R.id.no_9};
    public final AppDriver app = new AppDriver();

    /**
     * Starts the app for a user registered on an earlier run: the server has registered the
     * device id with favourite store 1 (API-03), the app holds the ids it saves after registration,
     * and the user's WebView has visited these pages of the server (e.g. "web/05/add/1", a card).
     */
    public MainActivity startRegistered(String deviceId, String... visited) throws Exception {
        // The order matters: the server must run before registering, the user must exist before
        // the visits carry its device id, and the app launches last so it reads the saved ids.
        // Each visit is a plain GET whose reply is opened and closed unread, since the server only
        // needs to see the request.
        StandInServer.start();
        StandInServer.setEventTheme(false);
        AppDriver.registeredUser(deviceId, "{\"favorite_store_ids\":[1]}");
        String base = RuntimeEnvironment.getApplication().getString(R.string.app_url);
        for (String page : visited) new URL(base + page + "?device_id=" + deviceId).openStream().close();
        return app.launch();
    }

    public Fragment screen() {
        return app.currentScreen();
    }

    /** Runs the app until the screen shown is of this class and no progress dialog is up. */
    public <T extends Fragment> T await(Class<T> screen) {
        // The screen is ready when it is of the class, its view exists and no fragment is tagged
        // PROGRESS; up to 15 s of real time is allowed. The extra 300 ms lets work posted just
        // after the screen appeared run before the test reads it.
        if (!app.settleUntil(() -> screen.isInstance(screen()) && screen().getView() != null
                && app.controller.get().getSupportFragmentManager().findFragmentByTag("PROGRESS") == null, 15000)) {
            // The message names the screen actually shown, or null when the container is empty.
            throw new AssertionError("expected " + screen.getSimpleName() + ", shown " + screen());
        }
        app.settle(300);
        return screen.cast(screen());
    }

    public List<String> texts() {
        return AppDriver.visibleTexts(screen().getView());
    }

    public void click(int id) {
        screen().getView().findViewById(id).performClick();
        app.settle(300);
    }

    /** Opens the side menu with the header's menu button and picks the item. */
    public void menu(int item) {
        click(R.id.menu_button);
        ListView list = app.controller.get().findViewById(R.id.menu_list);
        // Passes the row's view, which is null when the item is past the rows drawn. Unlike
        // AppDriver.pickMenuItem, this settles after the pick.
        list.performItemClick(list.getChildAt(item), item, item);
        app.settle(300);
    }

    /** Clicks the item at the position of the screen's grid (R.id.GridView). */
    public void item(int position) {
        // The holder is null for a position that is not laid out, so the click fails here with an
        // exception.
        grid().findViewHolderForAdapterPosition(position).itemView.performClick();
        app.settle(300);
    }

    /** Taps (touch down and up) the row at the position of the screen's grid. */
    public void tapRow(int position) {
        RecyclerView grid = grid();
        View row = grid.findViewHolderForAdapterPosition(position).itemView;
        // The same touch pair as AppDriver.tapRow, but without scrolling, so the row must already
        // be laid out.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        app.settle(300);
    }

    private RecyclerView grid() {
        RecyclerView grid = screen().getView().findViewById(R.id.GridView);
        // Waits up to 5 s for rows but returns the list even if none came; the caller's holder
        // lookup then fails.
        app.settleUntil(() -> grid.getChildCount() > 0, 5000);
        return grid;
    }

    /** Types the digits on the screen's PIN pad. */
    public void pin(String digits) {
        // Each char must be 0 to 9, since a letter gives an index outside DIGITS and throws. A
        // single settle follows all the digits, so the pad receives them one after another.
        for (char c : digits.toCharArray()) screen().getView().findViewById(DIGITS[c - '0']).performClick();
        app.settle(300);
    }

    /** Clicks a button of the dialog fragment shown under the tag. */
    public void dialog(String tag, int button) {
        // Waits up to 5 s for the tag; if it never shows, the cast gives null and getDialog()
        // throws. The button id is looked up in the dialog's own view tree, not the screen's.
        app.settleUntil(() -> app.controller.get().getSupportFragmentManager().findFragmentByTag(tag) != null, 5000);
        DialogFragment dialog = (DialogFragment) app.controller.get().getSupportFragmentManager().findFragmentByTag(tag);
        dialog.getDialog().findViewById(button).performClick();
        app.settle(300);
    }

    /** The message of the alert dialog on show, after pressing its OK button; null if none shows. */
    public String alertOk() {
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Only a dialog still showing counts; one already dismissed gives null. The message is
        // read before the click because pressing OK dismisses the dialog.
        if (alert == null || !alert.isShowing()) return null;
        String message = String.valueOf(shadowOf(alert).getMessage());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle(300);
        return message;
    }

    /** As the phone's WebView: fetches the page last loaded, with the app's headers; tells the client. */
    public String finishLoad(WebView view) throws Exception {
        String url = shadowOf(view).getLastLoadedUrl();
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        // The headers the app passed to loadUrl, such as Authorization, go with the fetch, so the
        // server answers as it would the phone's WebView. The page is fetched before the client is
        // told, and then the app settles.
        Map<String, String> headers = shadowOf(view).getLastAdditionalHttpHeaders();
        if (headers != null) for (Map.Entry<String, String> h : headers.entrySet()) http.setRequestProperty(h.getKey(), h.getValue());
        String html = new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        AppDriver.finishLoad(view);
        app.settle(300);
        return html;
    }

    /** The user taps the page's link with this text: the client may take it, else the page loads. */
    public String follow(WebView view, String html, String text) throws Exception {
        // The link must be an anchor whose only attribute is href in double quotes and whose text
        // is exactly the given text. The text is quoted, so symbols in it match literally. The
        // HTML escapes each ampersand in the href, so it is turned back before use.
        Matcher link = Pattern.compile("<a href=\"([^\"]*)\">" + Pattern.quote(text) + "</a>").matcher(html);
        if (!link.find()) throw new AssertionError("no link " + text + " in " + html);
        String href = link.group(1).replace("&amp;", "&");
        // A client returning true keeps the link, so there is no page and null is returned;
        // otherwise the link loads and its HTML is returned.
        if (shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, href)) {
            app.settle(300);
            return null;
        }
        view.loadUrl(href);
        return finishLoad(view);
    }
}
