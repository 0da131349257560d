/*
 * Shows a web page in a WebView under a header whose reload and menu buttons are enabled per page,
 * and lets the sliding menu load other pages in place. onViewCreated finds the header and WebView,
 * builds the helpers, copies a stored analytics cookie to the page, tints the activity container
 * by menu mode and calls configureWebView. configureWebView loads either a page id through
 * loadPage or a raw URL. loadPage resolves the id, may append a one-time session token, checks the
 * access list and reads header flags from the helper. The WebView stays hidden until
 * onPageFinished succeeds. A back press goes to the base class first, then WebView history, then
 * may finish the task.
 */
package app.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.managers.SettingsManager;
import app.screen.ScreenIds;
import analytics.AnalyticsLogger;
import callback.ViewCallback;
import app.util.Statistics;
import app.web.helpers.AnalyticsHolder;
import app.web.helpers.FlagHolder;
import app.web.helpers.LookupHolder;
import app.web.helpers.StoreHolder;
import app.web.helpers.WebViewBridge;
import app.event.EventHub;

import jp.co.kintetsudept.app.kintetsudept.R;
import jp.pridatia.app.Core.Views.ExtendWebView;
import jp.pridatia.app.Core.Views.HeaderView;

/**
 * ウェブページを表示するFragment
 */
public class WebPageFragment4 extends SlidingMenuFragment
        implements EventHub.PageEventListener, ViewCallback {

    /**
     * Created in onViewCreated, set up again by init on every onResume and released in
     * onActivityStateSaved.
     */
    private WebViewBridge webClientHelper;
    private StoreHolder pageRecord;
    private LookupHolder urlBuilder;
    private AnalyticsHolder tokenStore;
    /**
     * Page id last passed to loadPage; on back, finishIfRequested checks it against the whitelist.
     */
    private String currentPageId;
    /**
     * Target of setupHeaderButtons; it must be found before configureWebView, because a raw-URL
     * load sets up its buttons right away.
     */
    private HeaderView headerView;
    private ExtendWebView webView;

    /**
     * WebViewの設定
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        //キャッシュクリア
        webView.clearCache(true);

        //キャッシュ
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        //JavaScript
        webView.getSettings().setJavaScriptEnabled(true);

        // WebViewにセッションIDを保存させない
        webView.getSettings().setSavePassword(false);
        // With the line above, the WebView stores neither passwords nor form input.
        webView.getSettings().setSaveFormData(false);

        // PINやパスワードなどの自動入力保存機能を無効化
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The autofill API exists only from API 26; NO_EXCLUDE_DESCENDANTS also covers the
            // WebView's child views.
            webView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }

        // WebViewのでイベントリスナーを登録
        webClientHelper.addListener(this);
        // The listener is registered first, so load events reach onPageStarted and onPageFinished;
        // this client stays in place for the life of the view.
        webView.setWebViewClient(webClientHelper.getManager());

        // WebViewのユーザーエージェントを設定
        String defaultUA = webView.getSettings().getUserAgentString();
        if (!defaultUA.contains(" PridatiaApp")) {
            String modifiedUA = defaultUA + " PridatiaApp";
            webView.getSettings().setUserAgentString(modifiedUA);
        }

        // WebViewHelperにこのフラグメントを設定
        webClientHelper.setHandler(this);

        // getArguments() must be non-null; a page id takes priority over a raw URL.
        if (getArguments().containsKey("WEB_PAGE_ID")) {
            loadPage(getArguments().getString("WEB_PAGE_ID"));
        } else if (getArguments().containsKey("WEB_PAGE_URL")) {
            webView.loadUrl(getArguments().getString("WEB_PAGE_URL"));
            // Raw URLs get fixed flags 0x05, whose bits include both 0x01 (reload) and 0x04
            // (menu), the values that setupHeaderButtons tests.
            setupHeaderButtons((byte) 0x05);
        }
        // ページが読み込み終わるまでは見えなくする
        webView.setVisibility(View.INVISIBLE);
    }

    /**
     * ページの読み込みが完了した時に呼び出される
     * @param loadedUrl 読み込まれたURL
     */
    private void onPageLoaded(String loadedUrl) {

        // ページを表示する
        webView.setVisibility(View.VISIBLE);

        // プログレスバーと未接続メッセージを非表示に
        View rootView = getView();
        // getView() can be null after the view is destroyed; only the visibility changes are
        // skipped, and the URL is still logged.
        if (rootView != null) {
            View progressBar = rootView.findViewById(R.id.progress_view);
            View errorMessage = rootView.findViewById(R.id.not_connect);
            progressBar.setVisibility(View.INVISIBLE);
            errorMessage.setVisibility(View.INVISIBLE);
        }

        // 解析ログを記録
        webClientHelper.logEvent(loadedUrl);
    }

    /**
     * 戻る
     * @return 戻った場合はtrue、ページ戻るを行わない場合はfalse
     */
    private boolean goBackInWebView() {
        // Returning false lets handleBackPress move on to the next handler.
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /**
     * 終了するか
     * @return TRUEの場合、アプリケーションは終了する
     */
    private boolean finishIfRequested() {
        // On a whitelisted current page, back finishes the activity and removes its task, which
        // leaves the app.
        if (webClientHelper.isWhitelisted(this.currentPageId)) {
            getActivity().finishAndRemoveTask();
            return true;
        }
        return false;
    }

    /**
     * 読み込まれようとしているページが許可されているか
     * @param url 読み込まれようとしているページID
     */
    private void checkPageAccess(String url) {
        // Calls onAppExit when the helper reports the id as blacklisted.
        if (!webClientHelper.isNotBlacklisted(url)) {
            onAppExit();
        }
    }

    /**
     * ページを読み込む
     * @param str ページID
     */
    private void loadPage(String str) {

        // マジックワードを取得
        String magic = getArguments().getString("WEB_PAGE_TOKEN");

        // マジックワードがある場合、セッションは引き継がれる
        boolean use_session = str.equals(this.tokenStore.getAction());

        // urlを作成
        String url_str = urlBuilder.lookupName(str);
        // The token is appended only when the id matches the session action and WEB_PAGE_TOKEN is
        // non-empty; finishSession makes it one-time, so base/a becomes base/a/T once.
        if (url_str != null && use_session && magic != null && !magic.isEmpty()) {
            url_str += "/" + magic;
            this.tokenStore.finishSession();
        }

        // 現在開いているWebページを設定
        this.currentPageId = str;

        // URLが取得できない場合は終了
        if (url_str == null) {
            // An unknown id still becomes currentPageId, but nothing loads and the header is left
            // as it was.
            return;
        }

        // 読み込むURLをWebViewに設定
        webView.loadUrl(url_str);

        // ページの読み込みが許可されていない場合終了する
        checkPageAccess(str);
        // ヘッダーの設定値取得
        byte btn_statesBinary = webClientHelper.resolveByte(str);

        // Header flags are looked up per page id and applied after the load and the access check.
        setupHeaderButtons(btn_statesBinary);
    }

    /**
     * 店舗モードのメニューで選択された画面を表示する
     * @param id 遷移するID
     */
    private void showTopScreen(int id) {
        // id indexes ScreenIds.storePageCodes directly, so it must be in range. STORE_TOP_SCREEN
        // pops to that screen and the other listed top codes are ignored; any other code reloads
        // this WebView with that page id.
        String lookup = ScreenIds.storePageCodes[id];
        switch (lookup) {
            case "STORE_TOP_SCREEN":
                getRouter().popToScreen("STORE_TOP_SCREEN");
                break;

            case "USER_TOP_SCREEN":
                break;
            case "LINK_TOP_SCREEN":
                break;
            case "INFO_TOP_SCREEN":
                break;
            case "CARDS_TOP_SCREEN":
                break;
            case "TOPICS_TOP_SCREEN":
                break;

            default:
                // プログレスバーを表示
                View rootView = getView();
                // The progress view is shown and the page hidden until the next successful finish
                // makes it visible again.
                rootView.findViewById(R.id.progress_view).setVisibility(View.VISIBLE);

                // ページを隠す
                webView.setVisibility(View.INVISIBLE);

                // 新しいページを読み込む
                loadPage(lookup);
        }
    }

    /**
     * ユーザーメニュー内の内容を表示する
     * @param screenId 表示する内容
     */
    private void openScreen(int screenId) {
        // screenId indexes userTopPageCodes. USER_TOP_SCREEN pops to that screen if it is stacked
        // and calls onStartHook when the flag is enabled; any other code loads in this WebView.
        String pageId = ScreenIds.userTopPageCodes[screenId];
        if (pageId.equals("USER_TOP_SCREEN")) {
            // ユーザー画面があったら戻る。なければそのまま
            if (getRouter().hasScreen("USER_TOP_SCREEN")) {
                getRouter().popToScreen("USER_TOP_SCREEN");
            }
            // フラグが有効な場合はフックを呼ぶ
            FlagHolder onboarding = new FlagHolder();
            if (onboarding.isEnabled()) {
                this.onStartHook();
            }
        } else {
            // 新しいページを読み込む
            loadPage(pageId);
        }
    }

    /**
     * ヘッダーのボタンの設定
     */
    private void setupHeaderButtons(byte btn_states) {

        // リロードボタン
        if (Statistics.hasFlag(btn_states, (byte) 0x01)) {
            // A reload listener is attached when hasFlag reports bit 0x01.
            headerView.setReloadButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    webView.reload();
                }
            });
        }

        // メニューボタン
        if (this.getMenuMode() == -1) {
            // In menu mode -1 no menu listener is attached, whatever the flags say; the reload
            // check above still applies.
            return;
        }

        // The menu listener, which opens the sliding menu, is attached when hasFlag reports bit
        // 0x04.
        if (Statistics.hasFlag(btn_states, (byte) 0x04)) {
            headerView.setMenuButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openMenu();
                }
            });
        }

    }

    /**
     * プログレバーアニメの開始
     * @param view ルートビュー
     */
    private void startProgressAnimation(View view) {
        // Assumes progress_view contains a progress child; the animation starts once per view
        // creation.
        Animation animationFadein =
                AnimationUtils.loadAnimation(getContext(), R.anim.progress_animation);
        View includeLayout = view.findViewById(R.id.progress_view);
        includeLayout.findViewById(R.id.progress).startAnimation(animationFadein);
    }

    // ------------- オーバーライドメソッド ------------- //

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request codes 1 and 2 that return RESULT_OK switch the menu mode to 0.
        if ((requestCode == 0x01) || (requestCode == 0x02)) {
            if (resultCode == Activity.RESULT_OK) {
                // ユーザーモードに切り替え
                this.setMenuMode(0);
            }
        }
    }

    @Override
    protected void onMenuItemSelected(int id) {
        // Mode 0 sends the item through openScreen with user codes, mode 1 through showTopScreen
        // with store codes; any other mode ignores it.
        if (this.getMenuMode() == 0) {
            openScreen(id);
        } else if (this.getMenuMode() == 1) {
            showTopScreen(id);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.content_webview_fragment, container, false);
    }

    @Override
    public boolean handleBackPress() {
        // Short-circuits in order: base class, then WebView history, then finishing the task for a
        // whitelisted page. It returns false only when none of them applies.
        return super.handleBackPress() || goBackInWebView() || finishIfRequested();
    }

    @Override
    public void onPageFinished(WebView view, String url, boolean isError) {
        // ページの読み込みに失敗
        if (isError) {
            // This fragment holds no dialog, so null is passed; the page is not made visible.
            showNotFoundDialog(null, webView);
            return;
        }
        // ページの読み込みが完了
        onPageLoaded(url);
    }

    @Override
    public void onPageStarted(WebView view, String url) {

        // Null and empty URLs return early, and other URLs need no handling either, so this
        // callback does nothing.
        if (url == null) {
            return;
        }

        if (url.equals("")) {
            return;
        }
    }

    /**
     * ひとつのフラグメント内にはWebViewも一つだけ
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Found before configureWebView runs, because a raw-URL load attaches header listeners
        // right away.
        this.headerView = view.findViewById(R.id.header);
        // Web表示
        this.webView = view.findViewById(R.id.content_web);
        this.webView.getSettings().setSavePassword(false);

        // ダークモード対応
        applyForceDark(getContext(), webView);

        // WebViewヘルパーを作成
        this.webClientHelper = new WebViewBridge(getActivity(), webView);

        // コンポーネントの作成
        this.urlBuilder = new LookupHolder();
        this.tokenStore = new AnalyticsHolder();
        this.pageRecord = new StoreHolder();

        // WebViewで開くURLを計算
        String url = getArguments().getString("WEB_PAGE_ID");
        // Without WEB_PAGE_ID, null goes to lookupName, and its result is still used as the cookie
        // key.
        String lookedUp = this.urlBuilder.lookupName(url);

        // URLに対する記録がない場合は保存済みの値を設定する
        if (!AnalyticsLogger.getInstance().hasCookie(lookedUp)) {
            // 保存済みの値を取得
            String reuseId = AnalyticsLogger.getInstance().loadCookie(getContext());
            // The stored cookie is copied only when this URL has none and the stored value is
            // non-empty.
            if (!reuseId.isEmpty()) {
                AnalyticsLogger.getInstance().setCookie(lookedUp, reuseId);
            }
        }

        // 店舗モードかユーザーモードかでコンテナの背景色を変える
        View container = getActivity().findViewById(R.id.container);
        // Menu mode 1 uses background_color; every other mode uses user_mode_background.
        int colorResource = (this.getMenuMode() == 1)
                ? R.color.background_color
                : R.color.user_mode_background;

        container.setBackgroundResource(colorResource);

        // WebViewの設定
        configureWebView();

        // プログレスバーアニメーションの開始。
        startProgressAnimation(view);
    }

    @Override
    public boolean handlePush(SettingsManager key) {
        // Returns false, so pushes are never consumed here.
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onViewCreated has created the
        // helper.
        this.webClientHelper.init(getActivity());
    }

    @Override
    public void onActivityStateSaved(Bundle bundle) {
        // When state is saved, the helper is released, cookies are persisted and the flag is
        // cleared, in that order.
        this.webClientHelper.release();
        AnalyticsLogger.getInstance().saveCookies(getContext());
        new FlagHolder().reset();
    }

    @Override
    public void onActivityStarted(Bundle bundle) {
        // フラグが有効な場合は解除
        FlagHolder onboarding = new FlagHolder();
        // The flag is reset only when it is enabled.
        if (onboarding.isEnabled()) {
            onboarding.reset();
        }
    }
}
