/*
 * Splash screen that plays a startup animation and then runs a chain of server calls before it
 * picks the first screen. The version check starts when the animation reaches its last frame, or
 * 2000 ms after an active event theme's own splash image is shown. It then moves on to server time
 * and SDK setup, the event check, an optional theme download through a loader, and
 * proceedToNextScreen. That last step sends users without an id to a how-to page; others go
 * through checkRequiredUpdate when the push token changed, then navigateToMainScreen. Three of the
 * four retry buttons replay the default splash and the whole chain; the push-endpoint retry
 * repeats only that call.
 */
package app.web;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import app.callbacks.BackHandlingFragment;
import app.coupon.model.ApiResponse;
import app.coupon.model.EventInfo;
import app.fragment.FragmentStack;
import com.squareup.picasso.Picasso;
import app.handler.ClickHandler;
import app.list.TopicsFragment;
import app.listener.ColorListener;
import app.listener.FillListener;
import app.listener.FocusListener;
import app.listener.ImageListener;
import app.listener.LayerListener;
import app.managers.NoticeManager;
import app.managers.UrlManager;
import app.managers.PushTokenState;
import app.managers.ProfileManager;
import app.managers.UserSession;
import app.navigation.FragmentNavigator;
import app.network.ImageDownloadTask;
import app.web.helpers.SdkFacade;
import app.web.helpers.StoreHolder;

import java.io.File;
import java.util.Date;

import jp.co.kintetsudept.app.kintetsudept.R;
import jp.pridatia.app.PridatiaApplication;

public class SplashFragment extends BaseFragment implements BackHandlingFragment,
        LoaderManager.LoaderCallbacks<EventInfo> {

    /**
     * Shared singleton assigned in onViewCreated, read by the FCM callback and
     * checkAppRequirements.
     */
    UserSession userSession;
    private FragmentNavigator navigator;
    /**
     * Runs the URL fetch, the server time request and the SDK setup steps of the chain.
     */
    private SdkFacade versionChecker;
    /**
     * Holds the saved push id and the newly received token; onFcmTokenReceived compares them and
     * checkRequiredUpdate sends pendingToken.
     */
    private PushTokenState passcodeState;
    private ProfileManager profileManager;
    /**
     * The event theme held in preferences. It is loaded in onViewCreated, replaced by a finished
     * download, and compared with the server's event to decide whether to prompt.
     */
    private EventInfo eventTheme;
    /**
     * A FragmentStack on the parent manager, emptied with popAll between steps and paused and
     * resumed with this fragment.
     */
    private FragmentStack loader;

    //スプラッシュ画像
    private ImageView splashLogo;
    /**
     * Made visible and blinked while an event theme download runs; set to null in onDestroyView.
     */
    private ImageView downloadHint;
    /**
     * Kept so onDestroyView can cancel the endless blink.
     */
    private ObjectAnimator hintBlink;

    /**
     * The last dialog from the event prompt; it is also the dialog argument passed to the error
     * and update dialog helpers.
     */
    public AlertDialog dialog;

    private ClickHandler clickHandler;

    //端末のユーザーエージェント操作用
    private WebView userAgentView;

    /**
     * Set by onFcmTokenReceived when the token differs from the saved push id; proceedToNextScreen
     * then routes through checkRequiredUpdate before the main screen.
     */
    private boolean needsUpdate;

    private StoreHolder sessionHelper;

    /**
     * アニメーション終了を待って、既に終了していればバージョン情報の確認を行います
     */
    private void waitForAnimationEnd(final AnimationDrawable drawable) {

        // Polls every 15 ms until the last frame is current, then starts the version check.
        // Polling stops once isAdded() is false.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                if (isAdded() == false) {
                    return;
                }

                // Compares the current frame with frame numberOfFrames - 1. For a 10 frame
                // animation that is frame 9, and until it shows, another 15 ms poll is posted.
                if (drawable.getCurrent() != drawable.getFrame(drawable.getNumberOfFrames() - 1)) {
                    waitForAnimationEnd(drawable);
                } else {
                    checkVersionUpdate();
                }
            }
        }, 15);
    }

    /**
     * イベントテーマのダウンロードを開始します
     */
    private void startDownload(final EventInfo target) {

        //ダウンロードアイコンを有効化してダウンロージングとします
        downloadHint.setVisibility(View.VISIBLE);
        // The blink repeats until the view is destroyed.
        startHintBlink();

        String downloadFile = target.getZipUrl();
        Bundle args = new Bundle();
        args.putString("DOWNLOAD_ZIP", downloadFile);
        args.putSerializable("EVENT_THEME", target);
        // The zip URL and the event travel in the args to onCreateLoader; initLoader with id 0
        // reuses an existing loader with that id rather than starting another.
        LoaderManager.getInstance(this).initLoader(0, args, this);
    }

    /**
     * ダウンロード確認ダイアログを表示します
     */
    private void showEventDownloadPrompt(final EventInfo target) {

        //最新の内容を利用している場合はそのまま通常画面に移動
        if (target == null) {
            // With no server event, an active local theme has its preferences cleared, then the
            // flow continues to the next screen.
            if (eventTheme.isActiveAt(new Date())) {
                eventTheme.clearPrefs(getContext());
            }
        } else if (!target.isSameEvent(eventTheme)) {
            // A different server event leads to a download prompt. No prompt is shown while the
            // fragment is detached or another prompt is visible.
            if (getContext() == null) {
                return;
            }

            if (getActivity() == null || isAdded() == false) {
                return;
            }

            if (dialog != null) {
                if (dialog.isShowing()) {
                    return;
                }
            }

            dialog = null;
            // The size shown is (zipSize + 1) / 1024 / 1024 as a float, so a zipSize of 1048575 is
            // shown as 1.0 megabytes.
            dialog = new AlertDialog.Builder(getContext())
                    .setTitle(getString(R.string.download_zip_title))
                    .setMessage(getString(R.string.download_zip_text, target.getMessage(),
                            ((float) target.getZipSize() + 1f) / 1024f / 1024f))
                    .setPositiveButton(getString(R.string.download_zip_yes), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Accepting starts the loader download; declining continues with the
                            // current theme.
                            startDownload(target);
                        }
                    })
                    .setNegativeButton(getString(R.string.download_zip_no), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            proceedToNextScreen();
                        }
                    }).show();

            // From here the dialog buttons drive navigation.
            return;
        }

        //前回と同じダウンロードファイルなので、そのまま通常画面に移動
        proceedToNextScreen();
    }

    private void startHintBlink() {

        // Fades the hint from opaque to invisible over 1000 ms and repeats forever; with the
        // default restart mode each cycle jumps back to opaque.
        ObjectAnimator animator = ObjectAnimator.ofFloat(downloadHint, "alpha", 1.0f, 0.0f);
        animator.setDuration(1000).setRepeatCount(ObjectAnimator.INFINITE);
        animator.start();
        hintBlink = animator;
    }

    /**
     * A failed task returns early and leaves needsUpdate unchanged. A null result is treated as
     * the token "empty".
     */
    private void onFcmTokenReceived(Task task) {

        String token;

        //失敗なのでreturn
        if (task.isSuccessful() == false) {
            return;
        }

        if (task.getResult() == null) {
            token = "empty";
        } else {
            token = (String) task.getResult();
        }

        if (!token.equals("empty")) {
            if (PridatiaApplication.getInstance() == null) {
                return;
            }

            // For a real token, the stored user id is reloaded into the session through the
            // application instance.
            userSession.loadUserId(PridatiaApplication.getInstance());
            userSession.getUserId();
        }

        // Any change from the saved push id, including to "empty", flags checkRequiredUpdate
        // before the main screen.
        if (!token.equals(passcodeState.savedToken)) {
            passcodeState.pendingToken = token;
            needsUpdate = true;
        }
    }

    // 遷移先を決定
    private void proceedToNextScreen() {

        //フラグメントがない場合は何もしない
        if (getActivity() == null || isAdded() == false) {
            return;
        }

        final UserSession session = UserSession.getInstance();
        session.loadUserId(getContext());
        // An empty stored user id sends the user to the how-to page at the URL registered as
        // WEB-01 and ends the flow there.
        if (session.getUserId().length() <= 0) {
            loader.popAll();
            HowToUseFragment howToUse = new HowToUseFragment();
            howToUse.openPage(UrlManager.getInstance().getUrlById("WEB-01").getUrl());
            navigator.addFragmentInternal(howToUse, true, false, "WEB_HOWTOUSE_SCREEN");
            return;
        }

        // A changed token is registered first; success in checkRequiredUpdate then leads to
        // navigateToMainScreen.
        if (needsUpdate) {
            checkRequiredUpdate();
        } else {
            navigateToMainScreen();
            loader.popAll();
        }
    }

    private void playDefaultSplash() {

        playSplashAnimation(splashLogo);
    }

    private void navigateToMainScreen() {

        // Profile data picks the first screen: displayType 0 opens the WEB-14 page in
        // WebPageFragment3 under WEB_MENU_SCREEN, and any other value opens TopicsFragment. assign
        // shows a retryable error and invalidate shows the update dialog.
        profileManager.fetchData(getContext(), new ColorListener() {

            @Override
            public void select(int displayType) {

                // The result can arrive after the fragment has left, and then nothing is added.
                if (getActivity() == null || isAdded() == false) {
                    return;
                }

                loader.popAll();
                SlidingMenuFragment firstFragment;

                if (0 == displayType) {

                    WebPageFragment3 tempFragment = new WebPageFragment3();
                    tempFragment.openPageByUrl(UrlManager.getInstance().getUrlById("WEB-14").getUrl());
                    firstFragment = tempFragment;
                    navigator.addFragmentInternal(firstFragment, true, false, "WEB_MENU_SCREEN");

                } else {
                    loader.popAll();

                    firstFragment = new TopicsFragment();
                    navigator.addFragmentInternal(firstFragment, true, false, "TOPICS_TOP_BASE_SCREEN");
                }
            }

            @Override
            public void assign(ApiResponse response) {

                DialogInterface.OnClickListener retry = new
                        DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                playDefaultSplash();
                            }
                        };

                showErrorDialog(dialog, response, retry, false);
            }

            @Override
            public void invalidate() {

                showUpdateDialog(dialog);
            }
        });
    }

    private void checkAppRequirements() {

        // Fetches the server time. On success the returned token is stored in the session and the
        // user id is reloaded; only a user with an id initializes the SDK with the token and goes
        // on to checkEvent.
        versionChecker.fetchServerTime(getContext(), new FocusListener() {

            @Override
            public void focus(ApiResponse response) {

                DialogInterface.OnClickListener retry = new
                        DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                playDefaultSplash();
                            }
                        };

                showErrorDialog(dialog, response, retry, false);
            }

            @Override
            public void invalidate() {

                showUpdateDialog(dialog);
                loader.popAll();
            }

            @Override
            public void setTitle(String token) {

                loader.popAll();

                userSession.setToken(token);
                userSession.loadUserId(getContext());
                // The saved user id is loaded once more before the token is applied. Users
                // without an id get no hashed key from it.
                versionChecker.loadUserId(getContext());
                if (userSession.getUserId().length() > 0) {

                    versionChecker.initSdk(getContext(), token);
                    checkEvent();

                } else {
                    // Without a user id the flow skips the event check, and proceedToNextScreen
                    // then opens the how-to page.
                    proceedToNextScreen();
                }
            }
        });

    }

    private void checkRequiredUpdate() {

        // Sends the pending token to the push endpoint. The retry repeats only this call; on
        // success the loader is emptied and the main screen follows.
        passcodeState.updatePushEndpoint(getContext(), passcodeState.pendingToken, new FillListener() {

            @Override
            public void open(ApiResponse response) {

                DialogInterface.OnClickListener retry = new
                        DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                checkRequiredUpdate();
                            }
                        };

                showErrorDialog(dialog, response, retry, false);
            }

            @Override
            public void close() {

                loader.popAll();
                navigateToMainScreen();
            }

            @Override
            public void invalidate() {

                showUpdateDialog(dialog);
            }
        });
    }

    private void checkEvent() {

        // Requests notices. enter continues without an event, jump passes the server event to the
        // download prompt, and invalidate shows the update dialog.
        NoticeManager.getInstance().fetchNotices(getContext(), new ImageListener() {

            @Override
            public void invalidate() {

                showUpdateDialog(dialog);
                loader.popAll();
            }

            @Override
            public void enter(ApiResponse response) {

                loader.popAll();
                proceedToNextScreen();
            }

            @Override
            public void jump(EventInfo event) {

                loader.popAll();
                showEventDownloadPrompt(event);
            }
        });
    }

    private void checkVersionUpdate() {

        // First server step after the splash. finish moves on to checkAppRequirements, while begin
        // shows an error whose retry replays the default splash and with it this whole chain.
        versionChecker.fetchUrls(getContext(), new LayerListener() {

            @Override
            public void begin(ApiResponse response) {

                DialogInterface.OnClickListener retry = new
                        DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                playDefaultSplash();
                            }
                        };

                showErrorDialog(dialog, response, retry, false);
            }

            @Override
            public void invalidate() {

                showUpdateDialog(dialog);
            }

            @Override
            public void finish() {

                loader.popAll();
                checkAppRequirements();
            }
        });
    }

    private void scheduleUpdateCheck() {

        // Used when an event splash image is shown instead of the frame animation. It waits 2000
        // ms, then starts the version check unless the fragment has been removed.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                if (isAdded() == false) {
                    return;
                }

                checkVersionUpdate();
            }
        }, 2000);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Drops the static side-menu controller, so screens opened after the splash build a new
        // one.
        SlidingMenuFragment.clearMenuController();
        return inflater.inflate(R.layout.splash_fragment, container, false);
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
        // Cancels the endless blink so it stops driving the view being destroyed.
        if (hintBlink != null) {
            hintBlink.cancel();
            hintBlink = null;
        }
        downloadHint = null;
    }

    @SuppressWarnings("deprecation")
    void playSplashAnimation(View view) {

        // The background is cleared first so the frame animation resource replaces any earlier
        // drawable; the cast depends on that resource being an AnimationDrawable.
        view.setBackgroundDrawable(null);
        view.setBackgroundResource(R.drawable.anime_splash);
        AnimationDrawable drawable1 = (AnimationDrawable) view.getBackground();
        drawable1.start();

        // Polling starts right after the animation starts, so the version check follows its last
        // frame.
        waitForAnimationEnd(drawable1);
    }

    @Override
    public Loader<EventInfo> onCreateLoader(int id,
                                            Bundle args) {

        // Before a new download, each file in the private files/event directory is deleted and the
        // saved theme preferences are cleared; listFiles returns null when the directory is
        // missing, and then nothing is deleted.
        File dir = new File(getContext().getDir("files", Context.MODE_PRIVATE).getAbsolutePath() + "/event/");
        File[] fileList = dir.listFiles();
        if (fileList != null) {
            for (int i = 0; i < fileList.length; i++) {
                File file = fileList[i];
                if (file.exists()) {
                    fileList[i].delete();
                }
            }
        }

        eventTheme.clearPrefs(getContext());
        String downloadUrl = args.getString("DOWNLOAD_ZIP");
        EventInfo theme = (EventInfo) args.getSerializable("EVENT_THEME");
        // The loader downloads the zip for the serialized event that startDownload put in the
        // args.
        return new ImageDownloadTask(getContext(), downloadUrl, theme);
    }

    @Override
    public void onLoadFinished(Loader<EventInfo> arg0, EventInfo event) {

        //ダウンロード情報を現在のバージョン情報として保存
        if (event != null) {
            // A null result keeps the earlier theme object, whose preferences onCreateLoader
            // already cleared; a non-null result becomes the saved theme.
            eventTheme = event;
            eventTheme.savePrefs(getContext());
        }
        // Destroying the loader means a later initLoader with id 0 starts a fresh download instead
        // of delivering this result again.
        LoaderManager.getInstance(this).destroyLoader(arg0.getId());
        proceedToNextScreen();
    }

    @Override
    public void onLoaderReset(Loader<EventInfo> arg0) {

    }

    @Override
    public void onPause() {

        super.onPause();
        // navigator and loader are created in onViewCreated, which has to run before these calls.
        navigator.pauseQueue();
        loader.pause();
    }

    @Override
    public void onResume() {

        super.onResume();
        navigator.resumeQueue();
        loader.resume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        // Sets up helpers and singletons, then requests the FCM token while the splash plays. The
        // active-theme check picks whether the chain starts on a timer or at the animation's end.
        sessionHelper = new StoreHolder();
        navigator = new FragmentNavigator(R.id.container, getParentFragmentManager());
        this.versionChecker = new SdkFacade();
        this.loader = new FragmentStack(getParentFragmentManager());
        clickHandler = new ClickHandler();
        clickHandler.attach(getContext());

        userSession = UserSession.getInstance();
        passcodeState = PushTokenState.getInstance();
        profileManager = ProfileManager.getInstance();
        splashLogo = (ImageView) view.findViewById(R.id.splash_logo);

        try {
            //端末のユーザーエージェントを設定用にあらかじめ取得しておきます
            userAgentView = new WebView(getContext());
            //端末のユーザーエージェントです
            if (!(userAgentView.getSettings().getUserAgentString().contains(" ExampleShopClient"))) {

                // The suffix is appended only when it is missing, and the resulting string also
                // becomes the http.agent system property; exceptions while creating the WebView
                // are ignored.
                userAgentView.getSettings().setUserAgentString(userAgentView.getSettings().getUserAgentString() +
                        " ExampleShopClient");
                System.setProperty("http.agent", userAgentView.getSettings().getUserAgentString());
            }

        } catch (Exception e) {
        }

        // The saved push id is read before the token request, so onFcmTokenReceived has it to
        // compare with.
        passcodeState.savedToken = userSession.getPushId(getContext());
        //FCMトークンを取得
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> onFcmTokenReceived(task));

        splashLogo = (ImageView) view.findViewById(R.id.splash_logo);
        downloadHint = (ImageView) view.findViewById(R.id.download_hint);
        eventTheme = new EventInfo();
        eventTheme.loadPrefs(getContext());
        //イベントテーマの有効期限が切れていないかどうか
        if ((eventTheme.isActiveAt(new Date()))) {
            // An active event theme shows its downloaded splash file from files/event, with the
            // default image as placeholder, fades it in over 1000 ms and schedules the chain. Any
            // exception falls through to the default animated splash.
            try {
                //アクティブなスプラッシュ画像をセット
                File imgFile = new File(getContext().getDir("files", Context.MODE_PRIVATE).getAbsolutePath()
                        + "/event/" + eventTheme.getSplashFile());
                Picasso.with(getContext())
                        .load(imgFile)
                        .placeholder(R.drawable.default_splash_img)
                        .into(splashLogo);
                //レイアウトのサイズを変更する
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                splashLogo.setLayoutParams(params);
                splashLogo.setScaleType(ImageView.ScaleType.CENTER_CROP);
                //アニメーションを設定
                AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
                alpha.setDuration(1000);
                alpha.setFillAfter(true);
                splashLogo.startAnimation(alpha);
                scheduleUpdateCheck();
                return;
            } catch (Exception e) {

            }
        }
        playDefaultSplash();
    }

    /**
     * Back is always consumed, so it cannot leave the splash.
     */
    @Override
    public boolean handleBackPress() {

        //戻るボタン無効
        return true;
    }
}
