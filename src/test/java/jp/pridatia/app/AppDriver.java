package jp.pridatia.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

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
    public ActivityController<MainActivity> controller;

    public MainActivity start() throws Exception {
        StandInServer.start();
        // The host's part: a phone starts the manifest's content providers before the app.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    public void stop() {
        StandInServer.stop();
    }

    /** Runs the main looper (and its delayed posts, in real time) until the condition holds. */
    public boolean settleUntil(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            if (done.getAsBoolean()) return true;
            SystemClock.sleep(0);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Runs the app for the given real and looper time. */
    public void settle(long ms) {
        settleUntil(() -> false, ms);
    }

    public Fragment currentScreen() {
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The texts of the visible TextViews under the view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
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
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Launches MainActivity against the running stand-in server without restarting it, after
     * StandInServer.start() and any state set up as the app would have it (e.g. registerUser).
     */
    public MainActivity launch() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /**
     * A registered user as the first run (J3) leaves one: the stand-in server's user for the app's
     * device id (a new one if the app has none yet), registered through API-03 with these favourite
     * stores, and the prefs the app writes (its device id and user id). Returns the user id.
     */
    public static String registerUser(int... favouriteStores) throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("PridatiaPreference", 0);
        String device = prefs.getString("PREF_UUID", "device-" + System.nanoTime());
        HttpURLConnection http = (HttpURLConnection) new URL(
                RuntimeEnvironment.getApplication().getString(R.string.app_url) + "api/03").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("X-Pridatia-DeviceId", device);
        http.getOutputStream().write(new JSONObject().put("favorite_store_ids", new JSONArray(favouriteStores))
                .toString().getBytes(StandardCharsets.UTF_8));
        String userId = new JSONObject(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getString("app_user_id");
        prefs.edit().putString("PREF_UUID", device).putString("PREF_USER_ID", userId).commit();
        return userId;
    }

    /**
     * The host's part of push: Play services has handed Firebase this device's token, which
     * Firebase keeps in its own store, so FirebaseMessaging.getToken() answers with it (without
     * it, the token request fails here as on a phone without network).
     */
    public static void grantPushToken(String token) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        int version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        new File(context.getNoBackupFilesDir(), "com.google.android.gms.appid-no-backup").createNewFile();
        context.getSharedPreferences("com.google.android.gms.appid", 0).edit().putString(
                "|T|" + context.getString(R.string.gcm_defaultSenderId) + "|*", new JSONObject().put("token", token)
                        .put("appVersion", String.valueOf(version)).put("timestamp", System.currentTimeMillis()).toString())
                .commit();
    }

    /** The host's part of a WebView: the page at the URL last given to it starts and finishes loading. */
    public static void finishLoad(WebView view) {
        String url = shadowOf(view).getLastLoadedUrl();
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
    }

    /** The page follows a link: the WebView asks its client first, and loads the link if the client lets it. */
    public static void followLink(WebView view, String url) {
        if (!shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url)) view.loadUrl(url);
    }
}
