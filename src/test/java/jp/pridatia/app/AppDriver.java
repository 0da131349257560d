/*
 * Drives the app under Robolectric against StandInServer. The start methods set up the server and
 * any registered-user state; then launch() builds MainActivity and keeps its controller, which
 * every other instance method reads. settleUntil() is the clock: it idles the main looper in 50 ms
 * steps and sleeps in real time, so the app's background HTTP requests can finish and post their
 * replies. The static helpers read the view tree, call the server directly, seed preferences and
 * push-token storage, and play the host's side of a WebView. StandInServer is static, so stop()
 * must follow every start.
 */
package jp.pridatia.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.card.PrefsHelper;

import jp.co.kintetsudept.app.kintetsudept.R;

import com.google.firebase.provider.FirebaseInitProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/**
 * Test helper: runs the app as it joins itself (the manifest's launcher activity) against the
 * stand-in server, and lets its main thread and its HTTP requests run until a condition holds.
 */
public class AppDriver {
    /**
     * Null until launch() runs, and every launch replaces it. Tests that build the activity with
     * their own intent assign it themselves, so the helpers then act on that activity.
     */
    public ActivityController<MainActivity> controller;

    /**
     * The server starts first, because the app sends its start-up requests as soon as setup()
     * resumes the activity.
     */
    public MainActivity start() throws Exception {
        StandInServer.start();
        return launch();
    }

    public void stop() {
        StandInServer.stop();
    }

    /** Runs the main looper (and its delayed posts, in real time) until the condition holds. */
    public boolean settleUntil(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // Each round idles the looper for 50 ms of its own time, checks the condition, then sleeps
        // 20 ms so other threads run. Looper time therefore runs ahead of real time: a 300 ms
        // settle makes at most about 15 rounds and moves the looper up to 750 ms. The condition is
        // checked only after idling, so even a condition that is already true costs one round.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            if (done.getAsBoolean()) return true;
            SystemClock.sleep(0);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait the same way a timeout does.
                return false;
            }
        }
        return false;
    }

    /** Runs the app for the given real and looper time. */
    public void settle(long ms) {
        // The condition is never true, so this always runs for the whole time, and its false
        // result carries nothing.
        settleUntil(() -> false, ms);
    }

    public Fragment currentScreen() {
        // Null when no fragment sits in R.id.container, e.g. before the first screen is added.
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The texts of the visible TextViews under the view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE hides its whole subtree, so its children are not visited even
        // if they are VISIBLE themselves.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            // Buttons and other TextView subclasses count too, and blank texts are dropped after
            // trimming. The order is depth-first: each parent comes before its children, and
            // children follow index order.
            String text = ((TextView) view).getText().toString().trim();
            if (!text.isEmpty()) texts.add(text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    /** Draws the activity's window into a PNG file. */
    public void screenshot(File png) throws Exception {
        View root = controller.get().getWindow().getDecorView();
        // Before layout the decor view can be 0 by 0, and createBitmap rejects zero sizes, so each
        // side is at least 1 pixel.
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // The path must include a parent directory, as target/screen.png does, and mkdirs creates
        // it if missing. The PNG format ignores the quality value of 100.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** start() for a user registered on an earlier run with these favourite stores (registerUser). */
    public MainActivity startRegistered(int... favoriteStores) throws Exception {
        StandInServer.start();
        // Registers before launch so the app finds the saved ids in its preferences at start-up.
        registerUser(favoriteStores);
        return launch();
    }

    /**
     * Starts the app as a user whom the stand-in server's data file registers ("members"): the prefs
     * the app writes after registration hold the device id and user id. The server offers no
     * event theme, so the start-up goes straight to the main screen.
     */
    public MainActivity startRegistered(String deviceId, String appUserId) throws Exception {
        StandInServer.start();
        StandInServer.setEventTheme(false);
        // Written before launch for the same reason. Unlike registerUser, this makes no request,
        // so the server must already know these ids from its data file.
        Context context = RuntimeEnvironment.getApplication();
        PrefsHelper.putPrefString(context, "PREF_UUID", deviceId);
        PrefsHelper.putPrefString(context, "PREF_USER_ID", appUserId);
        return launch();
    }

    /** Like start(), with the stand-in server's starting data read from dataFile. */
    public MainActivity start(String dataFile) throws Exception {
        StandInServer.start(StandInServer.PORT, dataFile);
        return launch();
    }

    /** Launches MainActivity against the stand-in server already started (a test may set up its users first). */
    public MainActivity launch() {
        // The host's part: a phone starts the manifest's content providers before the app.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        // setup() takes the activity through create, start and resume and makes it visible. An
        // activity from an earlier launch is not finished here.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Whether the app's HTTP requests (AsyncTasks) have ended; their replies are then posted to the main looper. */
    public static boolean requestsDone() {
        // Counts only the tasks held by AsyncTask's thread pool: none running and none queued.
        // Their replies may still wait on the main looper when this is true, so callers still need
        // to settle.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
    }

    /** Calls the stand-in server as the device would (path e.g. "api/03", POST when there is a body); returns the reply. */
    public static String callServer(String deviceId, String path, String body) throws IOException {
        // The base URL is the app's own R.string.app_url, so the request reaches the same server
        // the app uses. The path is appended as is, e.g. base plus "api/03".
        URL url = new URL(RuntimeEnvironment.getApplication().getString(R.string.app_url) + path);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestProperty("X-Pridatia-DeviceId", deviceId);
        // A null body leaves HttpURLConnection on its default GET. With a body, the request
        // becomes a POST and the body is sent as UTF-8 bytes.
        if (body != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getInputStream throws an IOException for an error status such as 403, so a failing call
        // surfaces as an exception rather than a reply string.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * A registered user: the stand-in server's user for the device (API-03 with the profile given)
     * and the prefs the app writes after registration. Returns the user id.
     */
    public static String registeredUser(String deviceId, String profileJson) throws Exception {
        // The reply must be JSON with an app_user_id string, or getString throws. commit() writes
        // synchronously, so the ids are stored before the caller launches the app.
        String userId = new JSONObject(callServer(deviceId, "api/03", profileJson)).getString("app_user_id");
        RuntimeEnvironment.getApplication().getSharedPreferences("PridatiaPreference", Context.MODE_PRIVATE).edit()
                .putString("PREF_USER_ID", userId).putString("PREF_UUID", deviceId).commit();
        return userId;
    }

    /** The dialog shown under the tag (on the activity's or a screen's fragment manager), or null. */
    public DialogFragment dialog(String tag) {
        return findDialog(controller.get().getSupportFragmentManager(), tag);
    }

    private static DialogFragment findDialog(FragmentManager fm, String tag) {
        // The tag is looked up in this manager first. A fragment under the tag that is not a
        // DialogFragment is skipped, and the search goes on depth-first into every fragment's
        // child manager, returning the first match.
        Fragment f = fm.findFragmentByTag(tag);
        if (f instanceof DialogFragment) return (DialogFragment) f;
        for (Fragment child : fm.getFragments()) {
            DialogFragment d = findDialog(child.getChildFragmentManager(), tag);
            if (d != null) return d;
        }
        return null;
    }

    /** Opens the side menu with the current screen's header button and picks the row. */
    public void pickMenuItem(int position) {
        // The menu button must be on the current screen's view. The 300 ms settle lets the menu
        // open before its list is looked up. No settle follows the pick, so the caller must run
        // the result.
        currentScreen().getView().findViewById(R.id.menu_button).performClick();
        settle(300);
        ListView menu = controller.get().findViewById(R.id.menu_list);
        // The item view passed is null, so the list's listener gets only the position and id.
        menu.performItemClick(null, position, position);
    }

    /** The list (R.id.GridView) of the current screen's pager page. */
    public RecyclerView pagerList(int page) {
        ViewPager pager = currentScreen().getView().findViewById(R.id.pager);
        // The page at this position must have been created, or getView() below is null.
        Fragment f = (Fragment) pager.getAdapter().instantiateItem(pager, page);
        return f.getView().findViewById(R.id.GridView);
    }

    /** Taps a list row as a finger does (down and up on it), for lists that watch touches. */
    public void tapRow(RecyclerView list, int position) {
        // Scrolls first and settles so the row is laid out; findViewHolderForAdapterPosition gives
        // null for a row that is not.
        list.scrollToPosition(position);
        settle(200);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        long t = SystemClock.uptimeMillis();
        // Row bounds are relative to the list, the same space dispatchTouchEvent on the list uses,
        // so the touch lands on the row's centre. The up comes 50 ms after the down, well short of
        // a long press. No settle follows.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * A registered user as the first run (J3) leaves one: the stand-in server's user for the app's
     * device id (a new one if the app has none yet), registered through API-03 with these favourite
     * stores, and the prefs the app writes (its device id and user id). Returns the user id.
     */
    public static String registerUser(int... favouriteStores) throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("PridatiaPreference", 0);
        // Reuses the app's saved device id when it has one, and otherwise makes a fresh one from
        // nanoTime; registeredUser then saves it. With no stores given, the body carries an empty
        // array.
        String device = prefs.getString("PREF_UUID", "device-" + System.nanoTime());
        return registeredUser(device, new JSONObject().put("favorite_store_ids", new JSONArray(favouriteStores)).toString());
    }

    /**
     * The host's part of push: Play services has handed Firebase this device's token, which
     * Firebase keeps in its own store, so FirebaseMessaging.getToken() answers with it (without
     * it, the token request fails here as on a phone without network).
     */
    public static void grantPushToken(String token) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The stored entry holds the installed versionCode and the current time next to the token,
        // and its key is built from the app's sender id string. The empty file and the commit are
        // both done before returning, so a token request made afterwards finds them.
        int version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        new File(context.getNoBackupFilesDir(), "com.google.android.gms.appid-no-backup").createNewFile();
        context.getSharedPreferences("com.google.android.gms.appid", 0).edit().putString(
                "|T|" + context.getString(R.string.gcm_defaultSenderId) + "|*", new JSONObject().put("token", token)
                        .put("appVersion", String.valueOf(version)).put("timestamp", System.currentTimeMillis()).toString())
                .commit();
    }

    /** The host's part of a WebView: the page at the URL last given to it starts and finishes loading. */
    public static void finishLoad(WebView view) {
        // Only the client's callbacks run; nothing is fetched. The app must have set a client, or
        // this throws. AppSteps.finishLoad also fetches the page.
        String url = shadowOf(view).getLastLoadedUrl();
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
    }

    /** The page follows a link: the WebView asks its client first, and loads the link if the client lets it. */
    public static void followLink(WebView view, String url) {
        // A client returning true keeps the link; otherwise the URL is loaded, and finishLoad can
        // then play that load.
        if (!shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url)) view.loadUrl(url);
    }

    /** The first visible TextView under the view that shows this text, or null. */
    public static TextView findText(View view, String text) {
        // Same walk as collect(): invisible subtrees are skipped, and the first match in
        // depth-first order wins. The view's trimmed text must equal the given text exactly.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equals(text)) return (TextView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
