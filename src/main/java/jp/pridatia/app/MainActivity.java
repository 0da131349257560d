/*
 * Hosts the app's single fragment container and routes events into whichever fragment currently
 * fills it. onCreate loads saved session state, copies the launch intent's notification extras
 * into the SettingsManager singleton and creates the notification channel. It also sizes the image
 * cache, configures the sliding menu and shows the splash screen on a fresh start. onNewIntent
 * repeats the extras copy and can pass the result to the fragment. Key, touch, back and push
 * events are offered to the current fragment through the interfaces it implements, and every pause
 * writes session state through SessionStateManager.
 */
package jp.pridatia.app;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import analytics.AnalyticsLogger;

import com.squareup.picasso.Picasso;

import app.callbacks.BackHandlingFragment;
import callbacks.PushFilter;
import app.callbacks.TouchAwareFragment;

import app.handler.ClickHandler;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import app.web.helpers.AnalyticsHolder;
import app.web.helpers.SettingsHolder;

import jp.co.kintetsudept.app.kintetsudept.R;

import app.managers.SettingsManager;

import app.state.SessionStateManager;

import app.web.SlidingMenuFragment;
import app.web.SplashFragment;

/**
 * メインアクティビティ
 */
public class MainActivity extends AppCompatActivity implements PushFilter {

    /**
     * Set true once onCreate has finished its common setup, and reset to false in onDestroy.
     */
    public static boolean initialized;
    /**
     * Points at the most recently created activity; it is set at the start of onCreate.
     */
    public static PushFilter pushListener;
    /**
     * Shared with the static forwardToFragment; it is assigned near the end of onCreate and set to
     * null in onDestroy.
     */
    static FragmentManager fragmentManager;
    private SettingsHolder pageController;
    private SlidingMenu slidingMenu;
    private ClickHandler pauseHandler;

    /**
     * Static entry point that needs an activity between onCreate and onDestroy, because it goes
     * through the static fragmentManager.
     */
    public static void dispatchPush(SettingsManager payload) {
        forwardToFragment(payload);
    }

    private void setupSlidingMenu() {
        slidingMenu = new SlidingMenu(this);
        slidingMenu.setMode(1);
        slidingMenu.setTouchModeAbove(2);
        slidingMenu.setBehindScrollScale(1.0f);
        slidingMenu.setFadeDegree(0);
        // Attaches to the content view, so this runs after setContentView, as it does in onCreate.
        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        slidingMenu.setMenu(R.layout.menu_layout);
        slidingMenu.setId(R.id.slide_menu);
    }
    public static void forwardToFragment(SettingsManager payload) {
        // Only a SlidingMenuFragment in the container receives the payload; any other fragment, or
        // an empty container, makes this a no-op.
        Fragment currentFragment = fragmentManager.findFragmentById(R.id.container);
        if (currentFragment != null && currentFragment instanceof SlidingMenuFragment) {
            ((SlidingMenuFragment) currentFragment).handlePush(payload);
        }
    }

    private void handleDeepLink() {
        new AnalyticsHolder().handleDeepLink(this);
    }

    /**
     * Static so the state classes can report errors; context must be able to show a dialog, and
     * the OK button only dismisses it.
     */
    public static void showErrorDialog(Context context) {
        new AlertDialog.Builder(context)
                .setTitle("エラー")
                .setMessage("エラーが発生しました")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        // Each key event first tells a TouchAwareFragment about user activity and then follows
        // normal dispatch; the fragment cannot consume the event here.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof TouchAwareFragment) {
            ((TouchAwareFragment) fragment).onUserInteraction();
        }
        return super.dispatchKeyEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // As with keys, the fragment is notified and the touch still goes on to the views.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof TouchAwareFragment) {
            ((TouchAwareFragment) fragment).onUserInteraction();
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean handlePush(SettingsManager payload) {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
        // Returns false when the current fragment does not implement PushFilter, so the caller can
        // tell that nobody handled the payload.
        if (currentFragment instanceof PushFilter)
            return ((PushFilter) currentFragment).handlePush(payload);
        else return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pushListener = this;
        // Runs on every creation, including re-creation; since StatusStorage clears what it reads,
        // stored state is consumed here.
        SessionStateManager.getInstance().load(this);

        // インテントデータ取得
        Bundle extras = getIntent().getExtras();
        // Defaults for absent extras; title and body are read with get and no containsKey check,
        // so a missing key makes them null rather than an empty string.
        String label = "";
        String url = "";
        String note = "";
        String message = "";
        String msgBody = "";
        SettingsManager push = SettingsManager.getInstance();

        // Android 8 以上向けのチャンネル
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 通知チャンネルIDと名前の定義
            String channelId = getString(R.string.default_notification_channel_id);
            // Creating a channel with an ID that already exists does not add a second channel, so
            // this runs on every creation.
            String channelName = getString(R.string.default_notification_channel_name);
            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            // 低い優先度で通知チャンネルを作成
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_LOW));
        }

        // データの有無
        if (extras != null) {
            // ラベル取得
            if (extras.containsKey("page_type"))
                label = extras.getString("page_type");
            // URL取得
            if (extras.containsKey("page_id"))
                url = extras.getString("page_id");
            // 通知ページID取得
            if (extras.containsKey("push_page_id"))
                note = extras.getString("push_page_id");
            // タイトル取得
            message = (String) extras.get("title");
            // 本文取得
            msgBody = (String) extras.get("body");
        } else {
            // 空の値を設定
            push.title = "";
            push.body = "";
            push.label = "";
            push.url = "";
            push.note = "";
        }

        // The singleton is overwritten on every creation, so fragments read the values of the
        // latest launch intent.
        push.label = label;
        push.url = url;
        push.note = note;
        push.title = message;
        push.body = msgBody;

        setContentView(R.layout.activity_main);
        // Created again in onPause before each handlePause call.
        pauseHandler = new ClickHandler();
        // Initialized
        initialized = true;

        // 再生成時は savedInstanceState != null
        if (savedInstanceState != null && pageController != null) {
            pageController.setActivity(this);
            return;
        }

        AnalyticsLogger instance = AnalyticsLogger.getInstance();
        instance.initialize(getApplicationContext());

        // 画像キャッシュ用の記憶領域の調整
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Large-heap apps size the cache from the larger memory class; both values are in
        // megabytes.
        boolean isLargeHeapEnabled = (getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
        int memoryClass = activityManager.getMemoryClass();
        int availableMemory = isLargeHeapEnabled ? activityManager.getLargeMemoryClass() : memoryClass;
        // Example: a 256 MB class gives 256 * 1024 * 1024 / 15 = 17895697 bytes, about 17 MB; the
        // int arithmetic holds for classes below 2048 MB.
        int memSize = availableMemory * 1024 * 1024 / 15; // RAM次第で 1/15 キャッシュを使う

        Picasso cacheEngine = new Picasso.Builder(this)
                .memoryCache(new com.squareup.picasso.LruCache(memSize))
                .build();
        try {
            // Picasso throws IllegalStateException if a singleton was already set, for example by
            // an earlier activity in the same process; the exception is dropped and that instance
            // stays in use.
            Picasso.setSingletonInstance(cacheEngine);
        } catch (Exception ignored) {

        }

        // The holder gets this activity, with debug mode and its enabled flag turned off.
        pageController = new SettingsHolder();
        pageController.setActivity(this);
        pageController.setDebugMode(false);
        pageController.setEnabled(false);

        // スライドメニューの設定
        setupSlidingMenu();

        // ディープリンクの処理
        handleDeepLink();

        // Stored for static callers before the first transaction is built.
        fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();


        // スプラッシュ設定
        // A recreated activity keeps the screens its fragment manager restores.
        if (savedInstanceState == null) transaction.replace(R.id.container, new SplashFragment());
        // Committed even on re-creation, when the transaction holds no operation.
        transaction.commit();
    }

    @Override
    protected void onDestroy() {
        // Clears the static state so static callers no longer treat this activity as ready.
        super.onDestroy();
        fragmentManager = null;
        initialized = false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        // Back is consumed when a BackHandlingFragment reports that it handled it.
        boolean handled = keyCode == KeyEvent.KEYCODE_BACK && fragment instanceof BackHandlingFragment
                && ((BackHandlingFragment) fragment).handleBackPress();
        // The first screen sits on the back stack above the splash, so back there leaves the app
        // instead of starting it again.
        if (!handled && keyCode == KeyEvent.KEYCODE_BACK && getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
            return true;
        }
        // With a back stack of zero entries, or of two or more, an unhandled back goes to the
        // default handling.
        return handled || super.onKeyUp(keyCode, event);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // インテントデータ取得
        Bundle extras = intent.getExtras();
        // Same parsing as in onCreate, including null title and body when those extras are
        // missing.
        String label = "";
        String url = "";
        String note = "";
        String message = "";
        String msgBody = "";
        SettingsManager push = SettingsManager.getInstance();

        // Android 8 以上向けのチャンネル
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 通知チャンネルIDと名前の定義
            String channelId = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.default_notification_channel_name);
            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            // 低い優先度で通知チャンネルを作成
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_LOW));
        }

        // データの有無
        if (extras != null) {
            // ラベル取得
            if (extras.containsKey("page_type"))
                label = extras.getString("page_type");
            // URL取得
            if (extras.containsKey("page_id"))
                url = extras.getString("page_id");
            // 通知ページID取得
            if (extras.containsKey("push_page_id"))
                note = extras.getString("push_page_id");
            // タイトル取得
            message = (String) extras.get("title");
            // 本文取得
            msgBody = (String) extras.get("body");
        } else {
            // 空の値を設定
            push.title = "";
            push.body = "";
            push.label = "";
            push.url = "";
            push.note = "";
        }

        // 取得したデータの設定
        push.label = label;
        push.url = url;
        push.note = note;
        push.title = message;
        push.body = msgBody;
        // Only an intent carrying a non-empty push_page_id is passed on, and only to a fragment
        // implementing PushFilter; otherwise the values just wait in the singleton.
        if (!TextUtils.isEmpty(note)) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
            if (fragment instanceof PushFilter) {
                PushFilter listener = (PushFilter) fragment;
                listener.handlePush(push);
            }
        }
    }

    @Override
    protected void onPause() {
        // Every pause writes the state of all registered Restorable objects, and the next onCreate
        // reads it back once.
        super.onPause();

        // 復帰用の状態を保存
        SessionStateManager.getInstance().save(this);
        // A fresh ClickHandler is made for each pause and given this activity.
        pauseHandler = new ClickHandler();
        pauseHandler.handlePause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        try {
            // An Exception from the superclass start is caught and dropped, so the activity
            // carries on.
            super.onStart();
        } catch (Exception ignored) {

        }
    }
}
