/*
 * Shows a web page in a WebView inside a sliding-menu fragment and turns links with a custom
 * scheme into app navigation. onViewCreated builds the helpers and request headers, then calls
 * setUpWebView, which loads either a page id (resolved to a URL through the lookup helper) or a
 * direct URL from the arguments. The bridge helper reports finished loads to onPageFinished.
 * handleUrl then either reveals an ordinary page and installs a client that intercepts
 * custom-scheme links, or treats a custom-scheme URL as a command picked by its numeric "action"
 * query parameter. onPause and onResume track pausing so that every return after a pause pushes a
 * passcode screen carrying the current URL.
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
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.list.MenuRouter;
import app.list.PasscodeErrorFragment2;

import app.managers.SettingsManager;
import app.managers.AppState;
import app.managers.UserSession;

import app.util.Statistics;

import analytics.AnalyticsLogger;

import app.event.EventHub;

import app.web.helpers.AnalyticsHolder;
import app.web.helpers.FlagHolder;
import app.web.helpers.LookupHolder;
import app.web.helpers.PageClient;
import app.web.helpers.StoreHolder;
import app.web.helpers.WebViewBridge;

import callback.ViewCallback;

import app.handler.ClickHandler;

import java.util.HashMap;
import java.util.Map;

import jp.co.kintetsudept.app.kintetsudept.R;
import jp.pridatia.app.Core.Views.ExtendWebView;
import jp.pridatia.app.Core.Views.HeaderView;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebPageFragment2 extends SlidingMenuFragment implements View.OnClickListener, EventHub.PageEventListener, ViewCallback {
    private ExtendWebView webView;
    private WebViewBridge webViewHelper;
    private LookupHolder urlResolver;
    private AnalyticsHolder tokenHolder;
    private StoreHolder tracker;
    private ClickHandler clickHandler;
    private AppState appState;
    private HeaderView headerView;
    /**
     * Set by loadPageById even when the id resolves to no URL; finishTaskIfDone checks it against
     * the bridge's whitelist.
     */
    private String pageId;
    /**
     * Built once in onViewCreated and sent only with the direct-URL load in setUpWebView; page-id
     * loads go through loadUrl without it.
     */
    private Map<String, String> headers;
    /**
     * Set only in onPause, so the first onResume after creation is skipped and every later resume
     * pushes the passcode screen.
     */
    private boolean wasPaused = false;
    /**
     * Shared by both 404 paths in handleUrl and by the menu and footer handlers; the isShowing
     * checks keep a second dialog from stacking on a visible one.
     */
    public AlertDialog errorDialog;

    @SuppressLint("SetJavaScriptEnabled")
    private void setUpWebView() {

        // Clearing the cache and using LOAD_NO_CACHE makes every load fetch fresh content from the
        // network.
        webView.clearCache(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true);

        // Avoid autofill dialog
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setSaveFormData(false);
        // setImportantForAutofill exists only from API 26, so older devices rely on the two
        // settings above alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }

        // The bridge's client is installed first; handleUrl later replaces it with a PageClient
        // that wraps the same manager.
        webViewHelper.addListener(this);
        webView.setWebViewClient(webViewHelper.getManager());

        // The contains check keeps a repeated setup from appending the marker to the user agent a
        // second time.
        if (!webView.getSettings().getUserAgentString().contains(" PridatiaApp")) {
            final String s = webView.getSettings().getUserAgentString() + " PridatiaApp";
            webView.getSettings().setUserAgentString(s);
        }

        webViewHelper.setHandler(this);

        // Requires non-null arguments; a page id takes priority over a URL, and with neither key
        // nothing is loaded.
        if (getArguments().containsKey("WEB_PAGE_ID")) {
            loadPageById(getArguments().getString("WEB_PAGE_ID"));
        } else if (getArguments().containsKey("WEB_PAGE_URL")) {
            webView.loadUrl(getArguments().getString("WEB_PAGE_URL"), headers);
            sendMetric((byte) 5);
        }

        // Stays hidden until handleUrl sees a finished page whose scheme is not the custom one.
        webView.setVisibility(View.INVISIBLE);
    }

    // Set url loaded to webview
    private void handleUrl(String url) {

        // A URL without a scheme yields a null scheme, so the comparison below expects absolute
        // URLs.
        final Uri uri = Uri.parse(url);

        // Check scheme
        if (!uri.getScheme().equals("pridatia-app")) {

            // Show web view
            webView.setVisibility(View.VISIBLE);

            // Installed again after every ordinary page finish, so links tapped inside the page
            // are checked before the WebView follows them.
            webView.setWebViewClient(new PageClient(webViewHelper.getManager()) {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning false lets the WebView load the URL itself while the fragment is
                    // detached.
                    if (getActivity() == null || !isAdded()) {
                        return false;
                    }
                    JSONObject json = new JSONObject();
                    JSONArray jsonarray = new JSONArray();

                    final Uri uri = Uri.parse(url);

                    // Check scheme
                    if (!uri.getScheme().equals("pridatia-app")) {
                        return false;
                    }

                    // A custom-scheme link without an action is consumed and nothing happens.
                    if (uri.getQueryParameter("action") == null) {
                        return true;
                    }
                    // parseInt throws NumberFormatException for a non-numeric action.
                    int action = Integer.parseInt(uri.getQueryParameter("action"));

                    // Links tapped in the page: 7, 11 and 13 to 16 return to the
                    // WEB_CARD_DELEATE_SCREEN entry, 19 shows the 404 dialog, 20 clears the stack,
                    // and any other number is consumed silently.
                    switch (action) {

                        case 7: {
                            // Not calling `onAppExit()`
                            getRouter().popToScreen("WEB_CARD_DELEATE_SCREEN");
                            return true;
                        }
                        case 11: {
                            // Not calling `onAppExit()`
                            getRouter().popToScreen("WEB_CARD_DELEATE_SCREEN");
                            return true;
                        }
                        case 13:
                        case 14:
                        case 15:
                        case 16: {
                            getRouter().popToScreen("WEB_CARD_DELEATE_SCREEN");
                            return true;
                        }
                        case 19: {
                            if (errorDialog != null && errorDialog.isShowing()) {
                                // With a dialog already showing, returning false hands the
                                // custom-scheme URL back to the WebView to load.
                                return false;
                            }
                            errorDialog = null;
                            errorDialog = new AlertDialog.Builder(getContext())

                                    .setMessage(getString(R.string.err_code_404))

                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            getRouter().popToScreen("WEB_CARD_DELEATE_SCREEN");

                                        }
                                    })
                                    .show();
                            return true;
                        }
                        case 20: {
                            getRouter().popAll();
                        }
                        return true;
                        default:
                            // No action
                            return true;
                    }
                }
            });


            // getView is null once the view is destroyed, so the progress and offline views are
            // hidden only while it exists.
            final View v = getView();
            if (v != null) {
                final View progressView = v.findViewById(R.id.progress_view);
                final View notConnect = v.findViewById(R.id.not_connect);

                progressView.setVisibility(View.INVISIBLE);
                notConnect.setVisibility(View.INVISIBLE);

            }
            webViewHelper.logEvent(url);

            return;
        }
        // From here the finished URL itself is a command; its action table differs from the link
        // table above (3 opens a topic, 18 opens an external app, and 7, 11, 15, 16 and 19 show
        // the dialog).
        if (getActivity() == null || !isAdded()) {
            return;
        }
        if (uri.getQueryParameter("action") == null) {
            return;
        }
        final int action = Integer.parseInt(uri.getQueryParameter("action"));
        switch (action) {

            case 3: {
                final TopicWebViewFragment move = new TopicWebViewFragment();
                final String url3 = uri.getQueryParameter("url");
                // Integer.valueOf throws on a missing or non-numeric value, so id, favorite and
                // is_favorite must all be present.
                final int topicId = Integer.valueOf(uri.getQueryParameter("id"));
                final int favoriteCount = Integer.valueOf(uri.getQueryParameter("favorite"));
                final int isFavorite = Integer.valueOf(uri.getQueryParameter("is_favorite"));
                move.setPageUrl(url3);
                move.setTopicState(topicId, isFavorite, favoriteCount);

                getRouter().addFragmentInternal(move, true, true, "WEB_CARD_DELEATE_SCREEN");

            }
            break;
            case 13:
            case 14: {
                getRouter().popToScreen("WEB_CARD_DELEATE_SCREEN");
            }
            break;
            case 18: {
                final String url2 = uri.getQueryParameter("url");
                // A missing or empty url parameter ends the command without opening anything.
                if (url2 == null || url2.length() == 0) {
                    return;
                }
                final Uri confirm = Uri.parse(url2);

                // ACTION_VIEW hands the URL to another app, for example a browser for an https
                // link.
                final Intent intent = new Intent(Intent.ACTION_VIEW, confirm);
                getContext().startActivity(intent);

            }
            break;
            case 7:
            case 11:
            case 15:
            case 16:
            case 19: {
                // Same guard as the link path, but here a visible dialog simply ends the command.
                if (errorDialog != null && errorDialog.isShowing()) {
                    return;
                }
                errorDialog = null;
                errorDialog = new AlertDialog.Builder(getContext())

                        .setMessage(getString(R.string.err_code_404))

                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                getRouter().popToScreen("WEB_CARD_DELEATE_SCREEN");
                            }
                        })
                        .show();

            }
            break;
            case 20: {
                getRouter().popAll();
            }
            break;
            default:
                // No action
                break;
        }
    }

    // Navigate to previous screen.
    private boolean goBackIfPossible() {

        // Used by handleBackPress only after both super calls decline, so WebView history is
        // walked before the task is finished.
        if (!webView.canGoBack()) {
            return false;
        }

        webView.goBack();
        return true;
    }

    private boolean finishTaskIfDone() {

        // Finishing and removing the task happens only for whitelisted page ids.
        if (!webViewHelper.isWhitelisted(pageId)) {
            return false;
        }

        getActivity().finishAndRemoveTask();
        return true;
    }

    private void checkPageAccess(String id) {

        // A blacklisted id triggers onAppExit after its load has already started in loadPageById.
        if (!webViewHelper.isNotBlacklisted(id)) {
            onAppExit();
        }
    }

    // Load page pointed by `pageId`.
    private void loadPageById(String id) {

        final String requestToken = getArguments().getString("WEB_PAGE_TOKEN");
        final boolean tokenCandidate = id.equals(tokenHolder.getAction());

        String pageUrl = urlResolver.lookupName(id);

        if (pageUrl != null && tokenCandidate && requestToken != null && !requestToken.isEmpty()) {
            pageUrl += "/" + requestToken;
            tokenHolder.finishSession();
        }

        // Stored before the null check, so back handling sees the requested id even when nothing
        // was loaded.
        pageId = id;
        if (pageUrl == null) {
            return;
        }

        // Page loading
        webView.loadUrl(pageUrl);
        checkPageAccess(id);
        // Each page id maps to its own metric byte through the bridge; direct URLs use 5.
        sendMetric(webViewHelper.resolveByte(id));
    }

    // Register this fragment as click listener of the menu buttons.
    private void setupClickListeners(View mainView) {

        setTabClickListeners(mainView, this);
    }

    // Log incrementing metric.
    private void sendMetric(byte itemNumber) {

        // Flag 1 is always recorded and flag 4 only when the menu mode is not -1.
        Statistics.hasFlag(itemNumber, (byte) 1);
        if (getMenuMode() == -1) {
            return;
        }

        Statistics.hasFlag(itemNumber, (byte) 4);
    }

    private void startProgressAnimation(View mainView) {

        final View progressView = mainView.findViewById(R.id.progress_view);
        final View progress = progressView.findViewById(R.id.progress);
        final Animation animation = AnimationUtils
                .loadAnimation(getContext(), R.anim.progress_animation);

        progress.startAnimation(animation);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request codes 1 and 2 with RESULT_OK switch the menu mode to 0; other results leave
        // it unchanged.
        if ((requestCode == 1 || requestCode == 2) && resultCode == Activity.RESULT_OK) {
            setMenuMode(0);
        }
    }

    @Override
    protected void onMenuItemSelected(int id) {
        int kind = MenuRouter.navigate(getContext(), this, id, -1);
        // Kind 14 from the router opens the exit dialog, using the shared errorDialog.
        if (kind == 14) {
            showExitDialog(errorDialog);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.content_menu_webview_fragment, container, false);
    }

    // Add parameters to send to header of HTTP request.
    protected void addRequestHeaders(Map<String, String> headers) {

        final UserSession uSession = UserSession.getInstance();
        String uuid = uSession.getUuid(getContext());

        headers.put("Cookie", AnalyticsLogger.getInstance().getCookie());
        headers.put("X-Pridatia-Device", "2");
        headers.put("X-Pridatia-Version", "1.1");
        headers.put("X-Pridatia-Lang", "ja");
        headers.put("X-Pridatia-DeviceId", uuid);
        headers.put("X-Pridatia-Key", "YOUR_API_KEY");
        // Only authorized user has login key
        String login = uSession.getHashedKey();
        if (login.length() > 0) {
            headers.put("Authorization", "Bearer " + login);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Router transactions are held while paused and released again in onResume.
        getRouter().pauseQueue();
        wasPaused = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The bridge is initialised on every resume, before the early return for the first one.
        webViewHelper.init(getActivity());
        getRouter().resumeQueue();
        if (!wasPaused) return;

        PasscodeErrorFragment2 move = new PasscodeErrorFragment2();
        move.backBehavior = 1;

        Bundle args = new Bundle();
        args.putBoolean("passcodeback", true);
        // The current URL is passed so the passcode screen can bring the user back to the same
        // page.
        args.putString("WEB_PAGE_URL", webView.getUrl());
        try {
            move.setArguments(args);
        } catch (IllegalStateException ex) {

        }

        getRouter().addFragmentInternal(move, true, false, "PASSCODE_RESUME_SCREEN");
        getSharedSession().pause();
    }

    @Override
    public void onPageFinished(WebView view, String url, boolean failed) {

        // A failed load skips handleUrl, so a first page that fails keeps the WebView invisible
        // behind the not-found dialog.
        if (failed) {
            showNotFoundDialog(errorDialog, webView);
        } else {
            handleUrl(url);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setMenuEnabled(false);

        headerView = (HeaderView) view.findViewById(R.id.header);
        webView = (ExtendWebView) view.findViewById(R.id.content_web);
        webView.getSettings().setSavePassword(false);
        webView.setWebChromeClient(new WebChromeClient());
        applyForceDark(getContext(), webView);

        webViewHelper = new WebViewBridge(getActivity(), webView);
        urlResolver = new LookupHolder();
        tokenHolder = new AnalyticsHolder();
        tracker = new StoreHolder();
        clickHandler = new ClickHandler();
        appState = AppState.getInstance();
        bindHeader(headerView);

        // Restore the stored cookie for the page when none is set yet
        final String pageUrl = urlResolver.lookupName(getArguments().getString("WEB_PAGE_ID"));
        if (!AnalyticsLogger.getInstance().hasCookie(pageUrl)) {
            final String cookie = AnalyticsLogger.getInstance().loadCookie(getContext());
            if (!cookie.isEmpty()) {
                AnalyticsLogger.getInstance().setCookie(pageUrl, cookie);
            }
        }

        // Headers must be filled before setUpWebView, because the direct-URL load sends them.
        headers = new HashMap<>();
        addRequestHeaders(headers);

        getActivity().findViewById(R.id.container)
                .setBackgroundResource(getMenuMode() == 1 ? R.color.background_color
                        : R.color.user_mode_background);

        // Setup runs after the helpers and headers exist, since loading a page uses the resolver,
        // token holder and bridge.
        setUpWebView();
        startProgressAnimation(view);
        setupClickListeners(view);
    }

    @Override
    public void onActivityStateSaved(Bundle savedInstanceState) {
        // Releases the bridge and persists cookies when state is saved, matching the loadCookie
        // restore in onViewCreated.
        webViewHelper.release();
        AnalyticsLogger.getInstance().saveCookies(getContext());

        FlagHolder holder = new FlagHolder();
        holder.reset();
    }

    @Override
    public void onClick(View v) {

        // Footer taps are ignored while a navigation is in progress.
        if (isNavigating()) return;
        super.onFooterClick(v, clickHandler, errorDialog);
    }

    @Override
    public boolean handleBackPress() {

        // Back is handled first by the superclass, then by WebView history, and finally by ending
        // the task for a whitelisted page.
        boolean processed = super.handleBackPress();
        if (processed) return true;

        processed = super.handleBackPress();
        return processed || goBackIfPossible() || finishTaskIfDone();
    }

    @Override
    public boolean handlePush(SettingsManager arg) {

        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url) {

        // Null and empty URLs return early, and other URLs have no effect either.
        if (url == null) return;
        if (url.equals("")) return;
    }

    @Override
    public void onActivityStarted(Bundle savedInstanceState) {

        FlagHolder flag = new FlagHolder();
        // The flag holder is reset only when it reports itself enabled; a disabled holder is left
        // as is.
        if (!flag.isEnabled()) return;
        flag.reset();
    }
}
