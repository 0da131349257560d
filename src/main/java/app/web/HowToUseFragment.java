/*
 * Shows a how-to-use page in a WebView and turns taps on the app's custom-scheme links into native
 * screen changes. onViewCreated builds the helpers and request headers, copies a stored analytics
 * cookie to the page when it has none, then calls configureWebView, which loads either a page
 * looked up by id or a raw URL from the fragment arguments. The WebView stays invisible until
 * onPageFinished reports success. loadPageWithClient then shows it, installs a PageClient that
 * intercepts the custom scheme, hides the progress and offline views and logs the URL. A failed
 * load shows the not-found dialog through the alertDialog field, which the intercepting client
 * also uses.
 */
package app.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import app.list.TopicsFragment;

import app.managers.AppState;
import app.managers.SettingsManager;
import app.managers.UrlManager;
import app.managers.UserSession;

import analytics.AnalyticsLogger;

import callback.ViewCallback;

import app.web.helpers.AnalyticsHolder;
import app.web.helpers.FlagHolder;
import app.web.helpers.LookupHolder;
import app.web.helpers.PageClient;
import app.web.helpers.StoreHolder;
import app.web.helpers.WebViewBridge;

import app.event.EventHub;

import java.util.HashMap;
import java.util.Map;

import jp.co.kintetsudept.app.kintetsudept.R;
import jp.pridatia.app.Core.Views.ExtendWebView;

import org.json.JSONArray;
import org.json.JSONObject;

public class HowToUseFragment extends SlidingMenuFragment implements View.OnClickListener, EventHub.PageEventListener, ViewCallback {
    /**
     * Filled once in onViewCreated by addRequestHeaders, before configureWebView reads it. Only
     * the raw-URL load sends these headers; page-id loads through loadPage do not.
     */
    private Map<String, String> requestHeaders;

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
        // Requires webView and webClientHelper to be set, which onViewCreated does first; with the
        // line above, the WebView stores neither passwords nor form input.
        webView.getSettings().setSaveFormData(false);

        // PINやパスワードなどの自動入力保存機能を無効化
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The autofill API exists only from API 26, hence the version check;
            // NO_EXCLUDE_DESCENDANTS also keeps autofill off the WebView's child views.
            webView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }

        // WebViewのでイベントリスナーを登録
        webClientHelper.addListener(this);
        // The listener is added before the client is attached, so load events reach onPageStarted
        // and onPageFinished here. The first successful finish replaces this client with the
        // PageClient built in loadPageWithClient.
        webView.setWebViewClient(webClientHelper.getManager());

        // WebViewのユーザーエージェントを設定
        String defaultUA = webView.getSettings().getUserAgentString();
        // The contains check keeps the marker from being appended a second time when the user
        // agent already carries it.
        if (!defaultUA.contains(" PridatiaApp")) {
            String modifiedUA = defaultUA + " PridatiaApp";
            webView.getSettings().setUserAgentString(modifiedUA);
        }

        // WebViewHelperにこのフラグメントを設定
        webClientHelper.setHandler(this);

        // getArguments() must be non-null. A page id takes priority over a raw URL; with neither
        // key nothing loads and the WebView stays invisible.
        if (getArguments().containsKey("WEB_PAGE_ID")) {
            loadPage(getArguments().getString("WEB_PAGE_ID"));
        } else if (getArguments().containsKey("WEB_PAGE_URL")) {
            // Only this path sends requestHeaders, meaning the cookie, device, version, language
            // and key entries.
            webView.loadUrl(getArguments().getString("WEB_PAGE_URL"), requestHeaders);
        }
        // ページが読み込み終わるまでは見えなくする
        webView.setVisibility(View.INVISIBLE);
    }

    /**
     * Taken from R.id.content_web in onViewCreated and null before that, so every method using it
     * assumes onViewCreated has run.
     */
    private ExtendWebView webView;
    private WebViewBridge webClientHelper;
    /**
     * Maps page ids to URLs; loadPage treats a null result from lookupName as nothing to load.
     */
    private LookupHolder urlBuilder;
    /**
     * Supplies the page id whose session may continue (getAction) and is told finishSession once
     * the token has been appended.
     */
    private AnalyticsHolder tokenStore;
    /**
     * Id last passed to loadPage; it is set even when no URL is found for that id.
     */
    private String currentPageId;
    private StoreHolder pageRecord;
    private AppState appSettings;

    /**
     * Runs on every successful page finish, so each finish builds a new PageClient around the
     * manager client and replaces the previous one. The WebView becomes visible before the
     * progress and offline views are hidden.
     */
    private void loadPageWithClient(final String url) {
        webView.setVisibility(View.VISIBLE);
        View rootview = getView();

        webView.setWebViewClient(new PageClient(webClientHelper.getManager()) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                JSONObject topic = new JSONObject();
                JSONArray topics = new JSONArray();

                // Only URLs with the app's custom scheme are handled; returning false leaves any
                // other URL to the WebView.
                Uri uri = Uri.parse(url);
                String action = uri.getScheme();
                if (action.equals("pridatia-app")) {
                    // A late callback can arrive after the fragment is detached; without an
                    // activity the router and context calls below cannot run, so the URL goes back
                    // to the WebView.
                    if (getActivity() == null || !isAdded()) {
                        return false;
                    }

                    // The numeric action query parameter selects the target screen; if it is
                    // absent, the WebView handles the URL normally.
                    action = uri.getQueryParameter("action");
                    if (action == null) {
                        return false;
                    }
                    // Integer.parseInt needs a decimal string here. Numbers without a case skip
                    // the switch and reach the final return false.
                    switch (Integer.parseInt(action)) {
                        case 3: { // 詳細画面
                            // Topic detail: with url, id=12, is_favorite=1 and favorite=40,
                            // setTopicState receives (12, 1, 40). All three parameters must parse
                            // as integers.
                            Fragment newFragment = new TopicWebViewFragment();
                            TopicWebViewFragment cur = (TopicWebViewFragment) newFragment;
                            cur.setPageUrl(uri.getQueryParameter("url"));
                            cur.setTopicState(
                                    Integer.parseInt(uri.getQueryParameter("id")),
                                    Integer.parseInt(uri.getQueryParameter("is_favorite")),
                                    Integer.parseInt(uri.getQueryParameter("favorite"))
                            );
                            // Pushed under the WEB_TOPICS_SCREEN tag, which the back-style cases
                            // below pop to.
                            getRouter().addFragmentInternal(newFragment, true, true, "WEB_TOPICS_SCREEN");
                            return true;
                        }
                        case 5: { // クーポン詳細画面
                            // Coupon detail: the id stays a string and the second page argument is
                            // always "0"; is_favorite and favorite must parse as integers.
                            Fragment newFragment = new CouponWebFragment();
                            CouponWebFragment cur = (CouponWebFragment) newFragment;
                            cur.setUrlArg(uri.getQueryParameter("url"));
                            cur.setPageArgs(
                                    uri.getQueryParameter("id"),
                                    "0",
                                    Integer.parseInt(uri.getQueryParameter("is_favorite")),
                                    Integer.parseInt(uri.getQueryParameter("favorite"))
                            );
                            getRouter().addFragmentInternal(newFragment, true, true, "WEB_COUPON_SCREEN");
                            return true;
                        }
                        // Empty blocks without break fall through, so action 7 runs the body of
                        // case 11 and both pop to WEB_TOPICS_SCREEN.
                        case 7: {
                        }
                        case 11: {
                            getRouter().popToScreen("WEB_TOPICS_SCREEN");
                            return true;
                        }
                        // In the same way, 14 and 15 fall through into case 16.
                        case 14: {
                        }
                        case 15: {
                        }
                        case 16: {
                            getRouter().popToScreen("WEB_TOPICS_SCREEN");
                            return true;
                        }
                        case 18: { // 外部リンク
                            // External link: an absent or empty url leaves the tap to the WebView;
                            // otherwise the link goes to the activity that handles ACTION_VIEW for
                            // it.
                            String link = uri.getQueryParameter("url");
                            if(link == null || link.length() == 0) {
                                return false;
                            }

                            Uri linkUri = Uri.parse(link);
                            Intent intent = new Intent(Intent.ACTION_VIEW, linkUri);
                            getContext().startActivity(intent);
                            return true;
                        }
                        case 19: {
                            // Returns false instead of stacking a second dialog while one is
                            // already showing.
                            if (alertDialog != null && alertDialog.isShowing()) {
                                    return false;
                            }
                            alertDialog = null;
                            // The dialog is kept in the shared alertDialog field, so the check
                            // above sees it next time; OK returns to WEB_TOPICS_SCREEN.
                            alertDialog = new AlertDialog.Builder(getContext())
                                    .setMessage(getString(R.string.err_code_404))
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            getRouter().popToScreen("WEB_TOPICS_SCREEN");
                                        }
                                    })
                                    .show();
                            return true;
                        }
                        case 20: {
                            // When TOPICS_TOP_BASE_SCREEN is in the stack, the fragment returned
                            // by findFragment replaces the new TopicsFragment before it is pushed
                            // as TOPICS_TOP_SCREEN.
                            Fragment newFragment = new TopicsFragment();
                            if (getRouter().hasScreen("TOPICS_TOP_BASE_SCREEN")){
                                newFragment = getRouter().findFragment(newFragment);
                            }
                            getRouter().addFragmentInternal(newFragment, true, false, "TOPICS_TOP_SCREEN");
                            return true;
                        }
                        case 1: { //アンケートボタン
                            // Same routine as onClick: pop to an existing WEB_HOWTOUSE_APP_SCREEN,
                            // otherwise push a SubWebViewFragment for page WEB-02 as
                            // WEB_SURVEY_SCREEN.
                            if (getRouter().hasScreen("WEB_HOWTOUSE_APP_SCREEN")) {
                                getRouter().popToScreen("WEB_HOWTOUSE_APP_SCREEN");
                            } else {
                                Fragment fragment = new SubWebViewFragment();
                                SubWebViewFragment cur = (SubWebViewFragment) fragment;
                                cur.openWebPage(UrlManager.getInstance().getUrlById("WEB-02").getUrl());
                                getRouter().addFragmentInternal(fragment, true, false, "WEB_SURVEY_SCREEN");
                            }
                            return true;
                        }
                    }

                }

                return false;
            }
        });

        // getView() is null once the view is destroyed; the visibility changes are skipped then,
        // but the event is still logged.
        if (rootview != null) {
            View progressView = rootview.findViewById(R.id.progress_view);
            View notConnect = rootview.findViewById(R.id.not_connect);
            progressView.setVisibility(View.INVISIBLE);
            notConnect.setVisibility(View.INVISIBLE);
        }
        // 解析ログを記録
        webClientHelper.logEvent(url);
    }

    /**
     * Calls onAppExit when the helper reports the page id as blacklisted.
     */
    private void checkPageAccess(String pageId) {
        if (!webClientHelper.isNotBlacklisted(pageId)) {
            onAppExit();
        }
    }

    /**
     * str must be non-null because equals is called on it. If it matches the session action and
     * WEB_PAGE_TOKEN is non-empty, the token becomes an extra path segment and the session is
     * finished, so it is used once: base/a with token T loads base/a/T.
     */
    private void loadPage(String str) {

        // マジックワードを取得
        String magic = getArguments().getString("WEB_PAGE_TOKEN");

        // マジックワードがある場合、セッションは引き継がれる
        boolean use_session = str.equals(this.tokenStore.getAction());

        // urlを作成
        String url_str = urlBuilder.lookupName(str);
        if (url_str != null && use_session && magic != null && !magic.isEmpty()) {
            url_str += "/" + magic;
            this.tokenStore.finishSession();
        }

        // 現在開いているWebページを設定
        this.currentPageId = str;

        // URLが取得できない場合は終了
        if (url_str == null) {
            // currentPageId is already updated, so an unknown id still counts as the current page
            // even though nothing loads and no access check runs.
            return;
        }

        // 読み込むURLをWebViewに設定
        webView.loadUrl(url_str);

        // ページの読み込みが許可されていない場合終了する
        checkPageAccess(str);
    }

    /**
     * Both views share this fragment as their click listener; onClick tells them apart by view id.
     */
    private void setupTapViews(View rootView) {
        final Button button = (Button) rootView.findViewById(R.id.tapbutton);
        final ImageView image = (ImageView) rootView.findViewById(R.id.tapimage);

        image.setOnClickListener(this);
        button.setOnClickListener(this);
    }

    /**
     * プログレスアニメーションの開始
     */
    private void startProgressAnimation(View view) {
        // Assumes the layout includes progress_view with a progress child; the animation is
        // started only here, once per view creation.
        Animation animationFadein = AnimationUtils.loadAnimation(getContext(), R.anim.progress_animation);
        View includeLayout = view.findViewById(R.id.progress_view);
        includeLayout.findViewById(R.id.progress).startAnimation(animationFadein);
    }

    // ------------- オーバーライドメソッド ------------- //

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request codes 1 and 2 that return RESULT_OK switch the menu mode to 0.
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == 0x01) || (requestCode == 0x02)) {
            if (resultCode == Activity.RESULT_OK) {
                // ユーザーモードに切り替え
                this.setMenuMode(0);
            }
        }
    }

    /**
     * Empty on purpose: this screen ignores sliding-menu selections.
     */
    @Override
    protected void onMenuItemSelected(int id) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.content_usage_webview_fragment, container, false);
    }

    @Override
    public boolean handleBackPress() {
        // Always reports back as handled, so the back key neither leaves this screen nor moves
        // through WebView history.
        return true;
    }

    /**
     * リクエストヘッダーを設定する
     */
    protected void addRequestHeaders(Map<String, String> header) {
        UserSession.getInstance().getUuid(getContext());

        // put overwrites any existing key. The cookie is read here once, so later changes to it do
        // not reach requestHeaders.
        header.put("Cookie", AnalyticsLogger.getInstance().getCookie());
        header.put("X-Pridatia-Device", "2");
        header.put("X-Pridatia-Version", "1.1");
        header.put("X-Pridatia-Lang", "ja");
        header.put("X-Pridatia-Key", "YOUR_API_KEY");
    }

    @Override
    public void onPageFinished(WebView view, String url, boolean isError) {
        // ページの読み込みが完了
        if (isError) {
            // The page is never made visible on this path; the shared dialog field is passed to
            // showNotFoundDialog.
            showNotFoundDialog(alertDialog, webView);
            return;
        }
        loadPageWithClient(url);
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
     * Replaces all arguments with WEB_PAGE_URL alone, so it must run before the view is created.
     * If setArguments throws because the state is already saved, the exception is ignored and the
     * old arguments stay.
     */
    public void openPage(String url) {
        Bundle arguments = new Bundle();
        arguments.putString("WEB_PAGE_URL", url);

        try {
            // 引数をセット
            setArguments(arguments);
        } catch (Exception e) {

        }
    }

    /**
     * ひとつのフラグメント内にはWebViewも一つだけ
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Order matters: the WebView, the helpers and requestHeaders must all exist before
        // configureWebView starts the load.
        super.onViewCreated(view, savedInstanceState);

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

        this.appSettings = AppState.getInstance();

        // ヘッダーとクッキーをセット
        requestHeaders = new HashMap<>();
        // The headers are filled before configureWebView, which reads them for the raw-URL load.
        addRequestHeaders(this.requestHeaders);

        // WebViewで開くURLを計算
        String url = getArguments().getString("WEB_PAGE_ID");
        // Without WEB_PAGE_ID, as in the raw-URL case, null goes to lookupName, and its result is
        // still used as the cookie key.
        String lookedUp = this.urlBuilder.lookupName(url);

        // URLに対する記録がない場合は保存済みの値を設定する
        if (!AnalyticsLogger.getInstance().hasCookie(lookedUp)) {
            // 保存済みの値を取得
            String reuseId = AnalyticsLogger.getInstance().loadCookie(getContext());
            // The stored cookie is copied only when this URL has none and the stored value is
            // non-empty; loadCookie must not return null here.
            if (!reuseId.isEmpty()) {
                AnalyticsLogger.getInstance().setCookie(lookedUp, reuseId);
            }
        }

        // WebViewの設定
        configureWebView();

        // プログレスバーアニメーションの開始
        startProgressAnimation(view);

        // ImageViewとButtonの初期化
        setupTapViews(view);
    }

    @Override
    public boolean handlePush(SettingsManager key) {
        // Returns false, so this screen never consumes a push.
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The router queue is paused while this screen is in the background; onResume restarts it.
        getRouter().pauseQueue();
    }

    @Override
    public void onResume() {
        super.onResume();
        getRouter().resumeQueue();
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

    @Override
    public void onClick(View view) {

        // The button and image branches are identical and match scheme action 1: pop to
        // WEB_HOWTOUSE_APP_SCREEN if stacked, otherwise open page WEB-02 as WEB_SURVEY_SCREEN.
        if (view.getId() == R.id.tapbutton) {
            if (getRouter().hasScreen("WEB_HOWTOUSE_APP_SCREEN")) {
                getRouter().popToScreen("WEB_HOWTOUSE_APP_SCREEN");
            } else {
                Fragment fragment = new SubWebViewFragment();
                SubWebViewFragment cur = (SubWebViewFragment) fragment;
                cur.openWebPage(UrlManager.getInstance().getUrlById("WEB-02").getUrl());
                getRouter().addFragmentInternal(fragment, true, false, "WEB_SURVEY_SCREEN");
            }
        }
        if (view.getId() == R.id.tapimage) {
            if (getRouter().hasScreen("WEB_HOWTOUSE_APP_SCREEN")) {
                getRouter().popToScreen("WEB_HOWTOUSE_APP_SCREEN");
            } else {
                Fragment fragment = new SubWebViewFragment();
                SubWebViewFragment cur = (SubWebViewFragment) fragment;
                cur.openWebPage(UrlManager.getInstance().getUrlById("WEB-02").getUrl());
                getRouter().addFragmentInternal(fragment, true, false, "WEB_SURVEY_SCREEN");
            }
        }
    }

    /**
     * Shared between scheme action 19, which creates it, and onPageFinished, which passes it to
     * showNotFoundDialog.
     */
    public AlertDialog alertDialog;

}
