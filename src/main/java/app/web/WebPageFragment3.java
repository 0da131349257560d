/*
 * Shows one web page inside the sliding-menu screens, loaded either from a page id resolved to a
 * URL or from a direct URL, and always sent with a fixed set of request headers carrying the
 * session cookie and device id. openPageById or openPageByUrl store the arguments before the view
 * exists. onViewCreated then builds the helpers and headers and calls initWebView, which registers
 * this fragment with WebViewBridge and starts the load with the WebView hidden. When a page
 * finishes, onPageFinished shows a not-found dialog or passes the URL to handleUrl, which runs
 * app-scheme URLs as navigation actions or reveals the page and installs a client that catches
 * later app-scheme links. Back presses go to the parent first, then the WebView history, then
 * finishing the activity for whitelisted pages.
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
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.coupon.model.ApiResponse;
import app.list.MenuRouter;
import app.list.TopicsFragment;
import app.listener.FillListener;
import app.managers.AppState;
import app.managers.FavoriteManager;
import app.managers.SettingsManager;
import app.managers.UserSession;
import app.screen.ScreenIds;
import app.web.helpers.AnalyticsHolder;
import app.web.helpers.FlagHolder;
import app.web.helpers.LookupHolder;
import app.web.helpers.PageClient;
import app.web.helpers.SdkFacade;
import app.web.helpers.StoreHolder;
import app.web.helpers.WebViewBridge;

import analytics.AnalyticsLogger;

import app.event.EventHub.PageEventListener;

import callback.ViewCallback;

import app.handler.ClickHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.kintetsudept.app.kintetsudept.R;
import jp.pridatia.app.Core.Views.ExtendWebView;
import jp.pridatia.app.Core.Views.HeaderView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * State shared across methods: currentPageId is the last id given to loadPageById and is what
 * finishIfDone checks, and dialog is reused by both not-found paths so that only one such dialog
 * shows at a time.
 */
public class WebPageFragment3 extends SlidingMenuFragment implements View.OnClickListener, PageEventListener, ViewCallback {

    private HeaderView headerView;
    private WebViewBridge pageLoader;
    private LookupHolder pageIdResolver;
    private AnalyticsHolder deepLink;
    private StoreHolder tokenStore;
    /**
     * Stays null when the page was opened by URL, so finishIfDone then tests a null id.
     */
    private String currentPageId;
    private AppState favoriteStoreService;
    private ClickHandler tracker;
    private FavoriteManager favoriteManager;
    private ExtendWebView webView;
    /**
     * Built once in onViewCreated, before initWebView, and passed with every load this class
     * starts.
     */
    private Map<String, String> requestHeaders;

    public AlertDialog dialog;

    /**
     * Needs pageLoader and requestHeaders to exist and getArguments() to be non-null, so it only
     * runs from onViewCreated after those are set; if neither argument key is present nothing
     * loads, but the view is still hidden.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        // Clear cached content and disable caching
        webView.clearCache(true);
        // Together with clearCache, every load here goes to the network instead of using stored
        // responses.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // WebView Default value: false
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setSaveFormData(false);
        // The autofill call exists only from API 26, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }

        // Registered before any load starts so the first page's events already reach this
        // fragment.
        pageLoader.addListener(this);

        // init ViewClient
        webView.setWebViewClient(pageLoader.getManager());

        // Append the app marker to the user agent
        if (!webView.getSettings().getUserAgentString().contains(" PridatiaApp")) {
            // The contains check keeps the marker from being appended twice when the same settings
            // are set up again.
            webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + " PridatiaApp");
        }

        // Set listener
        pageLoader.setHandler(this);

        // load page from web page ID (getting from parameter)
        if (this.getArguments().containsKey("WEB_PAGE_ID")) {
            // An id wins over a URL when both keys are present.
            loadPageById(this.getArguments().getString("WEB_PAGE_ID"));
        } else if (this.getArguments().containsKey("WEB_PAGE_URL")) {
            // A direct URL skips the page-access check and leaves currentPageId unset.
            webView.loadUrl(this.getArguments().getString("WEB_PAGE_URL"), requestHeaders);
        }

        // Hide webview to load content
        webView.setVisibility(View.INVISIBLE);
    }

    /**
     * Runs for every page that finished without error; app-scheme URLs become navigation actions
     * and return early, any other URL reveals the page and installs the link-intercepting client.
     */
    private void handleUrl(String tmpUrl) {
        Uri url = Uri.parse(tmpUrl);
        if (url.getScheme().equals("pridatia-app")) {
            // Only act while attached to an activity
            if (this.getActivity() == null || !this.isAdded()) return;

            // Dispatch the app action to the matching screen
            if (url.getQueryParameter("action") == null) return;
            // An action number not matched below falls out of the switch and returns, leaving the
            // screen as it is.
            int move_action = Integer.parseInt(url.getQueryParameter("action"));
            switch (move_action) {
                case 5:
                    CouponWebFragment couponWebFragment = new CouponWebFragment();
                    couponWebFragment.setUrlArg(url.getQueryParameter("url"));
                    // The coupon id stays a string, while the two favorite flags are parsed as
                    // integers.
                    couponWebFragment.setPageArgs(url.getQueryParameter("id"), "0", Integer.valueOf(url.getQueryParameter("is_favorite")), Integer.valueOf(url.getQueryParameter("favorite")));
                    // Tagged with the menu screen name so later actions can pop back to this
                    // entry.
                    this.getRouter().addFragmentInternal(couponWebFragment, true, true, "WEB_MENU_SCREEN");
                    break;
                case 7:
                    this.getRouter().popToScreen("WEB_MENU_SCREEN");
                    break;
                case 3:
                    TopicWebViewFragment topicWebViewFragment = new TopicWebViewFragment();
                    topicWebViewFragment.setPageUrl(url.getQueryParameter("url"));
                    // Unlike the coupon case, the topic id is parsed as an integer.
                    topicWebViewFragment.setTopicState(Integer.valueOf(url.getQueryParameter("id")), Integer.valueOf(url.getQueryParameter("is_favorite")), Integer.valueOf(url.getQueryParameter("favorite")));
                    this.getRouter().addFragmentInternal(topicWebViewFragment, true, true, "WEB_MENU_SCREEN");
                    break;
                case 11:
                case 14:
                case 15:
                case 16:
                    this.getRouter().popToScreen("WEB_MENU_SCREEN");
                    break;
                case 20:
                    this.getRouter().popToTop();
                    break;
                case 21:
                    // Stores and persists the given user id; the SDK is started, with the session
                    // token rather than the id, only when the stored id is non-empty.
                    String app_user_id = url.getQueryParameter("app_user_id");
                    UserSession userSession = UserSession.getInstance();
                    userSession.setUserId(app_user_id);
                    userSession.saveUserId(this.getContext());

                    if (userSession.getUserId().length() > 0) {
                        SdkFacade sdkFacade = new SdkFacade();
                        sdkFacade.initSdk(this.getContext(), userSession.getToken());
                    }
                    break;
                case 18:
                    String stringUrl = url.getQueryParameter("url");
                    // An absent or empty url ends handling without opening anything.
                    if (stringUrl == null || stringUrl.length() == 0) return;
                    Uri webpage = Uri.parse(stringUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                    this.getContext().startActivity(intent);
                    break;
                case 19:
                    // While a dialog is showing the request is ignored; otherwise the old
                    // reference is replaced.
                    if (dialog != null && dialog.isShowing()) return;
                    dialog = null;
                    dialog = new AlertDialog.Builder(this.getContext())
                            .setMessage(this.getString(R.string.err_code_404))
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Dismissing returns to the menu screen entry.
                                    getRouter().popToScreen("WEB_MENU_SCREEN");
                                }
                            })
                            .show();
                    break;
            }
            // App-scheme URLs never reach the code below, so the WebView keeps its current
            // visibility and client.
            return;
        }

        // Show webview when loading end
        webView.setVisibility(View.VISIBLE);

        // A new PageClient wrapping the same manager is installed after each normal page, so later
        // link taps are checked here before the default handling.
        webView.setWebViewClient(new PageClient(pageLoader.getManager()) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String tmpUrl) {
                JSONObject request = new JSONObject();
                JSONArray jsonArray = new JSONArray();

                Uri url = Uri.parse(tmpUrl);
                // Returning false lets the WebView load ordinary URLs itself.
                if (!url.getScheme().equals("pridatia-app")) return false;

                // Only act while attached to an activity
                if (getActivity() == null || !isAdded()) return false;

                if (url.getQueryParameter("action") == null) return super.shouldOverrideUrlLoading(view, tmpUrl);
                int move_action = Integer.parseInt(url.getQueryParameter("action"));
                switch (move_action) {
                    case 12:
                        // Collects every repeated favorite_store_ids value, e.g. ids 3 and 8 from
                        // two repeated parameters.
                        List<String> favoriteStores = url.getQueryParameters("favorite_store_ids");

                        // -1 and the empty string mark a field that was not supplied.
                        int birth_year = -1;
                        int birth_month = -1;
                        String gender_flg = "";

                        // The three reads share one try, so the first absent or non-numeric field
                        // stops parsing: with birth_year=1990 and no birth_month, the year becomes
                        // 1990 while the month stays -1 and gender stays empty.
                        try {
                            if (!(url.getQueryParameter("birth_year").isEmpty()))
                                birth_year = Integer.valueOf(url.getQueryParameter("birth_year"));
                            if (!(url.getQueryParameter("birth_month").isEmpty()))
                                birth_month = Integer.valueOf(url.getQueryParameter("birth_month"));
                            if (!(url.getQueryParameter("gender").isEmpty()))
                                gender_flg = url.getQueryParameter("gender");
                        } catch (Exception parseException) {
                        }

                        // With no store ids the link is consumed but no profile update is sent.
                        if (favoriteStores.isEmpty()) return true;

                        for (int i = 0; i < favoriteStores.size(); i++) {
                            // Each id is sent as a number, giving favorite_store_ids [3, 8] for
                            // the example above.
                            jsonArray.put(Integer.parseInt(favoriteStores.get(i)));
                        }
                        try {
                            request.put("favorite_store_ids", jsonArray);
                        } catch (Exception e) {
                        }

                        // Only close() acts: if the fragment is still attached it opens the topics
                        // screen; open and invalidate ignore the result.
                        favoriteStoreService.updateProfile(getContext(), birth_year, birth_month, gender_flg, request, new FillListener() {
                            @Override
                            public void open(ApiResponse result) {
                            }

                            @Override
                            public void close() {
                                if (getActivity() == null || !isAdded()) return;
                                TopicsFragment topicsFragment = new TopicsFragment();
                                getRouter().addFragmentInternal(topicsFragment, true, false, "TOPICS_TOP_BASE_SCREEN");
                            }

                            @Override
                            public void invalidate() {
                            }
                        });
                        return true;
                    case 19:
                        // Unlike handleUrl, an already showing dialog returns false here, so the
                        // WebView goes on to load the URL.
                        if (dialog != null && dialog.isShowing()) return false;
                        dialog = null;
                        dialog = new AlertDialog.Builder(getContext())
                                .setMessage(getString(R.string.err_code_404))
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getRouter().popToScreen("WEB_MENU_SCREEN");
                                    }
                                })
                                .show();
                        return true;
                    case 7:
                    case 11:
                    case 14:
                    case 15:
                    case 16:
                        // All these actions return to the menu screen entry and consume the link.
                        getRouter().popToScreen("WEB_MENU_SCREEN");
                        return true;
                }

                // Unmatched actions go to PageClient's own handling.
                return super.shouldOverrideUrlLoading(view, tmpUrl);
            }
        });

        // getView() is null once the view has been torn down, so the indicator views are touched
        // only while it exists.
        View rootView = this.getView();
        if (rootView != null) {
            // Hide the progress and offline views
            View progress = rootView.findViewById(R.id.progress_view);
            View no_connection = rootView.findViewById(R.id.not_connect);
            progress.setVisibility(View.INVISIBLE);
            no_connection.setVisibility(View.INVISIBLE);
        }

        // Logged for every revealed page, after the new client is in place.
        pageLoader.logEvent(tmpUrl);
    }


    /**
     * Returns true when a history step was taken, so handleBackPress stops there.
     */
    private boolean goBackIfPossible() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /**
     * Finishes the activity and removes its task only for a whitelisted current page id, ending
     * the back-press chain.
     */
    private boolean finishIfDone() {
        if (pageLoader.isWhitelisted(currentPageId)) {
            getActivity().finishAndRemoveTask();
            return true;
        }
        return false;
    }

    /**
     * Run after the load has started; a page id that fails the blacklist check triggers onAppExit.
     */
    private void checkPageAccess(String pageId) {
        if (!pageLoader.isNotBlacklisted(pageId)) {
            onAppExit();
        }
    }

    /**
     * The token is appended only when the id equals the pending deep-link action and the token is
     * non-empty, e.g. a lookup result base with token abc becomes base/abc, and finishSession then
     * runs so the session ends after this one use.
     */
    private void loadPageById(String pageId) {
        String tokenId = this.getArguments().getString("WEB_PAGE_TOKEN");
        final boolean isDeepLinkPage = (pageId.equals(this.deepLink.getAction()));

        String lookupUrl = pageIdResolver.lookupName(pageId);
        if (lookupUrl != null && isDeepLinkPage && tokenId != null && !tokenId.isEmpty()) {
            lookupUrl = lookupUrl + "/" + tokenId;
            this.deepLink.finishSession();
        }
        // Recorded before the null check, so back handling sees the id even when it resolved to no
        // URL.
        currentPageId = pageId;
        if (lookupUrl == null) {
            // An unresolved id loads nothing and skips the access check; the WebView stays hidden.
            return;
        }
        webView.loadUrl(lookupUrl, requestHeaders);
        checkPageAccess(pageId);
    }

    private void onViewReady(View view) {
    }

    /**
     * The spinner keeps running until handleUrl hides its container for a revealed page.
     */
    private void startProgressAnimation(View view) {
        View loader = view.findViewById(R.id.progress_view);
        View spinner = loader.findViewById(R.id.progress);
        spinner.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.progress_animation));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 1 and 2 switch the menu mode to 0 only on RESULT_OK.
        switch (requestCode) {
            case 1:
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    this.setMenuMode(0);
                }
                break;
        }
    }

    @Override
    protected void onMenuItemSelected(int itemId) {
        // MenuRouter does the navigation; only returned screen id 14 needs handling here, which
        // shows the exit dialog through the shared dialog field.
        int screenId = MenuRouter.navigate(this.getContext(), this, itemId, -1);

        switch (screenId) {
            case 14:
                showExitDialog(dialog);
                break;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.content_sub_webview_fragment, container, false);
    }

    /**
     * The Cookie value is read once when the headers are built, so it stays fixed for this
     * fragment's loads; Authorization is added only when the hashed key is non-empty.
     */
    protected void addRequestHeaders(Map<String, String> headers) {
        UserSession userSession = UserSession.getInstance();
        String deviceId = userSession.getUuid(this.getContext());

        String session = AnalyticsLogger.getInstance().getCookie();
        headers.put("Cookie", session);
        headers.put("X-Pridatia-Device", "2");
        headers.put("X-Pridatia-Version", "1.1");
        headers.put("X-Pridatia-Lang", "ja");
        headers.put("X-Pridatia-DeviceId", deviceId);
        headers.put("X-Pridatia-Key", "YOUR_API_KEY");

        String hashedUserId = userSession.getHashedKey();
        if (hashedUserId.length() > 0) headers.put("Authorization", "Bearer " + hashedUserId);
    }

    public void openPageById(String webPageId, String token) {
        Bundle parameters = new Bundle();
        parameters.putString("WEB_PAGE_ID", webPageId);
        parameters.putString("WEB_PAGE_TOKEN", token);
        // Failures from setArguments are swallowed, leaving the earlier arguments in place.
        try {
            this.setArguments(parameters);
        } catch (Exception exception) {
        }

        // Ids listed in ScreenIds.pageCodeIndex also set the menu mode that page maps to.
        if (ScreenIds.pageCodeIndex.containsKey(webPageId)) {
            this.setMenuMode(ScreenIds.pageCodeIndex.get(webPageId));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with resumeQueue in onResume, so router work is held while the fragment is
        // paused.
        this.getRouter().pauseQueue();
    }

    /**
     * Replaces the whole argument bundle, dropping any earlier id and token; the menu mode is not
     * changed.
     */
    public void openPageByUrl(String webPageUrl) {
        Bundle parameters = new Bundle();
        parameters.putString("WEB_PAGE_URL", webPageUrl);
        try {
            this.setArguments(parameters);
        } catch (Exception exception) {
        }
    }


    @Override
    public boolean handlePush(SettingsManager action) {
        return false;
    }

    @Override
    public void onActivityStarted(android.os.Bundle savedInstanceState) {
        // A fresh FlagHolder is checked and reset on each start.
        FlagHolder flag = new FlagHolder();
        if (flag.isEnabled()) {
            flag.reset();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The bridge is initialised again with the current activity on every resume.
        pageLoader.init(this.getActivity());
        this.getRouter().resumeQueue();
    }


    @Override
    public void onPageFinished(WebView browser, String pageUrl, boolean hasError) {
        // On error only the dialog is shown; handleUrl is skipped, so visibility and client stay
        // as they were.
        if (hasError) {
            showNotFoundDialog(dialog, webView);
            return;
        }

        handleUrl(pageUrl);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        headerView = view.findViewById(R.id.header);

        // Init webview
        webView = view.findViewById(R.id.content_web);
        webView.getSettings().setSavePassword(false);
        webView.setWebChromeClient(new WebChromeClient());
        applyForceDark(getContext(), webView);

        // init
        pageLoader = new WebViewBridge(this.getActivity(), webView);
        pageIdResolver = new LookupHolder();
        deepLink = new AnalyticsHolder();
        tokenStore = new StoreHolder();
        favoriteStoreService = AppState.getInstance();
        favoriteManager = FavoriteManager.getInstance();
        tracker = new ClickHandler();

        // Restore the stored cookie for the page when none is set yet
        String actualPageId = pageIdResolver.lookupName(this.getArguments().getString("WEB_PAGE_ID"));
        if (!AnalyticsLogger.getInstance().hasCookie(actualPageId)) {
            String deviceId = AnalyticsLogger.getInstance().loadCookie(getContext());
            if (!deviceId.isEmpty()) {
                AnalyticsLogger.getInstance().setCookie(actualPageId, deviceId);
            }
        }

        requestHeaders = new HashMap<>();
        addRequestHeaders(requestHeaders);

        // Update UI
        this.getActivity().findViewById(R.id.container).setBackgroundResource(getMenuMode() == 1 ? R.color.background_color : R.color.user_mode_background);

        initWebView();
        startProgressAnimation(view);
        onViewReady(view);
    }

    @Override
    public void onActivityStateSaved(android.os.Bundle savedInstanceState) {
        pageLoader.release();
        AnalyticsLogger.getInstance().saveCookies(getContext());
        FlagHolder flaghold = new FlagHolder();
        flaghold.reset();

        // Open the pending page in a new screen when its id has the "I-" prefix
        String pageId = deepLink.getAction();
        if (pageId != null && !pageId.isEmpty() && pageId.startsWith("I-")) {
            WebPageFragment3 webPageFragment3 = new WebPageFragment3();
            webPageFragment3.openPageById(deepLink.getAction(), deepLink.getToken());
            getRouter().addFragment(webPageFragment3);
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean handleBackPress() {
        return super.handleBackPress() || this.goBackIfPossible() || this.finishIfDone();
    }

    @Override
    public void onPageStarted(WebView view, String url) {
        if (url == null) return;
        url.equals("");
    }

}
