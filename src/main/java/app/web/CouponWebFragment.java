/*
 * Shows one coupon page in a WebView, with an iine button and count in the header, and turns the
 * page's app-scheme links into moves to other screens. onViewCreated reads the page id, coupon id
 * and iine state from the fragment arguments and builds the request headers, then setupWebView
 * loads either a page id resolved by the lookup holder or a direct URL. When a page finishes,
 * handleUrl marks the topic read, requests favorite data for the coupon, shows the WebView and
 * installs a client that catches app-scheme links, where the "action" query parameter picks the
 * next screen. The iine toggle, the coupon fetches and the push dialog all use the arguments
 * Bundle as the record of iine state and count, and share the session's "PROGRESS" dialog.
 */
package app.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import analytics.AnalyticsLogger;
import app.card.LotteryResponse;
import app.coupon.model.ApiResponse;
import app.dialog.OneTextTwoButtonDialog;
import app.dialog.PointGetAnimationDialog;
import app.dialog.ProgressDialog;
import app.list.CouponsFragment;
import app.list.StoresFragment;
import app.list.TopicsFragment;
import app.listener.ClipListener;
import app.listener.RefreshListener;
import app.listener.ShadowListener;
import app.listener.SizeListener;
import app.managers.CouponManager;
import app.managers.FavoriteManager;
import app.managers.SettingsManager;
import app.managers.TextProvider;
import app.managers.TopicManager;
import app.managers.UrlManager;
import app.managers.UserSession;
import app.network.UrlHostChecker;
import app.event.EventHub;
import app.util.Statistics;
import callback.ViewCallback;
import app.web.helpers.AnalyticsHolder;
import app.web.helpers.FlagHolder;
import app.web.helpers.LookupHolder;
import app.web.helpers.PageClient;
import app.web.helpers.StoreHolder;
import app.web.helpers.WebViewBridge;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import jp.co.kintetsudept.app.kintetsudept.R;
import jp.pridatia.app.Core.Views.ExtendWebView;

import org.json.JSONArray;
import org.json.JSONObject;

public class CouponWebFragment extends SlidingMenuFragment implements View.OnClickListener, EventHub.PageEventListener, ViewCallback {
    /**
     * Fullscreen view handed over by FullscreenChromeClient; it is non-null only while fullscreen
     * content is shown, which lets onShowCustomView refuse a second one.
     */
    private View customView;
    private FrameLayout customViewFrame;
    private ExtendWebView webView;
    private WebViewBridge webClientHelper;
    private LookupHolder urlResolver;
    private AnalyticsHolder tokenStore;
    private StoreHolder webStorage;
    private TextView iineCountView;
    private ImageView iineButton;
    private CouponManager couponRepository;
    FavoriteManager couponApi;
    public AlertDialog errorDialog;
    /**
     * Mirrors the WEB_PAGE_IINE argument (1 means checked) and decides whether a tap calls
     * removeIine or addIine.
     */
    private boolean iineChecked;
    /**
     * Set when a link opened another screen from this page; onResume then pops the stack back to
     * WEB_COUPON_SCREEN.
     */
    private boolean needsRefresh;
    /**
     * Set by the first-load handler before a URL is handed to an external activity, so the next
     * onResume pops back to WEB_COUPON_SCREEN.
     */
    private boolean returnFromExternal;
    /**
     * Built once in onViewCreated and sent with page-id loads and with direct URLs on the app's
     * own host.
     */
    private Map<String, String> extraHeaders;
    /**
     * Id of the last page loaded through loadPageById; it stays null when the page came from
     * WEB_PAGE_URL, and closeIfFinished checks it.
     */
    private String currentPageId;
    /**
     * True while no push dialog is open; handlePush shows a new one only then, so a second push
     * does not stack a second dialog.
     */
    boolean first_onResume = true;

    @Override
    protected void onMenuItemSelected(int index) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.content_coupn_webview_fragment, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The reflective call and the direct call below both reach WebView.onPause; a failure of
        // the reflective one is ignored so the direct call and the queue pause still run.
        try {
            Method onPause = WebView.class.getMethod("onPause");
            onPause.invoke(this.webView);
        } catch (Exception e) {
        }
        this.webView.onPause();
        // Pausing the router queue keeps queued screen changes from running while the fragment is
        // paused; onResume resumes it last.
        getRouter().pauseQueue();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The bridge is re-initialised with the current activity on every resume, because the
        // activity may have been re-created.
        this.webClientHelper.init(getActivity());
        try {
            Method onResume = WebView.class.getMethod("onResume");
            onResume.invoke(this.webView);
        } catch (Exception e) {
        }
        this.webView.onResume();
        // Either flag, set by handleUrl after it opened another screen or an external app, makes
        // this resume pop back to WEB_COUPON_SCREEN before queued transitions resume; neither flag
        // is cleared here.
        if (this.returnFromExternal) {
            getRouter().popToScreen("WEB_COUPON_SCREEN");
        }
        if (this.needsRefresh) {
            getRouter().popToScreen("WEB_COUPON_SCREEN");
        }
        getRouter().resumeQueue();
    }

    @Override
    public void onPageStarted(WebView view, String url) {
        if (url == null) {
            return;
        }
        if (!url.equals("")) {
            return;
        }
    }

    /**
     * A load that reports an error is still handled when its URL uses the app scheme, since such
     * links are commands and not pages; other failures show the not-found dialog. For example, an
     * app-scheme URL with action=7 and hasError true still goes to handleUrl.
     */
    @Override
    public void onPageFinished(WebView view, String url, boolean hasError) {
        if ((!hasError) || (url.startsWith("pridatia-app"))) {
            handleUrl(url);
        } else {
            showNotFoundDialog(this.errorDialog, this.webView);
        }
    }

    /**
     * Writes into the existing arguments Bundle, so setUrlAndReferer or setUrlArg must be called
     * first to create it. Any favoriteFlag other than 1 is stored as 0, e.g. 2 becomes 0.
     * setArguments throws IllegalStateException once the fragment's state is saved; the exception
     * is ignored because the Bundle was already changed in place.
     */
    public void setPageArgs(String topicId, String couponId, int favoriteFlag, int iineCount) {
        boolean iineChecked = favoriteFlag == 1;
        Bundle args = getArguments();
        args.putString("PAGE_ID", topicId);
        args.putString("WEB_PAGE_COUPON_ID", couponId);
        args.putInt("WEB_PAGE_IINE", iineChecked ? 1 : 0);
        args.putInt("WEB_PAGE_IINE_COUNT", iineCount);
        try {
            setArguments(args);
        } catch (IllegalStateException e) {
        }
    }

    @Override
    public void onActivityStarted(Bundle savedInstanceState) {
        // A new FlagHolder is reset here only when it reports itself enabled.
        FlagHolder flagHolder = new FlagHolder();
        if (flagHolder.isEnabled()) {
            flagHolder.reset();
        }
    }

    /**
     * Fills the map given by the caller; it needs the fragment arguments to exist. Authorization
     * is added only when the hashed key is non-empty, and Referer only when a WEB_PAGE_REFERER
     * argument was set by setUrlAndReferer.
     */
    protected void addRequestHeaders(Map<String, String> arguments) {
        UserSession sessionHelper = UserSession.getInstance();
        String sessionId = sessionHelper.getUuid(getContext());
        arguments.put("Cookie", AnalyticsLogger.getInstance().getCookie());
        arguments.put("X-Pridatia-Device", "2");
        arguments.put("X-Pridatia-Version", "1.1");
        arguments.put("X-Pridatia-Lang", "ja");
        arguments.put("X-Pridatia-DeviceId", sessionId);
        arguments.put("X-Pridatia-Key", "YOUR_API_KEY");
        String sessionToken = sessionHelper.getHashedKey();
        if (sessionToken.length() > 0) {
            arguments.put("Authorization", "Bearer " + sessionToken);
        }
        if (getArguments().getString("WEB_PAGE_REFERER") == null) {
            return;
        }
        arguments.put("Referer", getArguments().getString("WEB_PAGE_REFERER"));
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        // The flags are reset on every view creation, so a re-created view does not repeat a pop
        // left over from an older one.
        this.needsRefresh = false;
        this.returnFromExternal = false;
        this.iineChecked = false;
        this.webView = ((ExtendWebView) rootView.findViewById(R.id.content_web));
        this.webView.getSettings().setSavePassword(false);
        applyForceDark(getContext(), this.webView);
        this.webClientHelper = new WebViewBridge(getActivity(), this.webView);
        this.urlResolver = new LookupHolder();
        this.tokenStore = new AnalyticsHolder();
        this.webStorage = new StoreHolder();
        this.couponRepository = CouponManager.getInstance();
        this.couponApi = FavoriteManager.getInstance();
        this.customViewFrame = ((FrameLayout) rootView.findViewById(R.id.customView_frame));
        this.iineCountView = ((TextView) rootView.findViewById(R.id.iinenum));
        this.iineButton = ((ImageView) rootView.findViewById(R.id.iine));
        // A missing WEB_PAGE_IINE reads as 0, so the button starts unchecked; the count likewise
        // shows 0 when WEB_PAGE_IINE_COUNT is absent.
        this.iineChecked = getArguments().getInt("WEB_PAGE_IINE") == 1;
        this.iineCountView.setText(String.format("%d", new Object[]{Integer.valueOf(getArguments().getInt("WEB_PAGE_IINE_COUNT"))}));
        if (!this.iineChecked) {
            if (isNightMode(getContext())) {
                this.iineButton.setImageResource(R.drawable.header_iine_dark_00);
            } else {
                this.iineButton.setImageResource(R.drawable.header_iine_00);
            }
        } else {
            if (isNightMode(getContext())) {
                this.iineButton.setImageResource(R.drawable.header_iine_dark_01);
            } else {
                this.iineButton.setImageResource(R.drawable.header_iine_01);
            }
            // A page that opens already checked plays the button animation once.
            animateIine();
        }
        this.extraHeaders = new HashMap<>();
        // Headers are built before setupWebView because every page-id load sends extraHeaders.
        addRequestHeaders(this.extraHeaders);
        // The analytics cookie for this screen name is loaded from storage only when the logger
        // has none for it and the stored value is non-empty.
        String screenName = this.urlResolver.lookupName(getArguments().getString("WEB_PAGE_ID"));
        if (!AnalyticsLogger.getInstance().hasCookie(screenName)) {
            String deviceInfo = AnalyticsLogger.getInstance().loadCookie(getContext());
            if (!deviceInfo.isEmpty()) {
                AnalyticsLogger.getInstance().setCookie(screenName, deviceInfo);
            }
        }
        View container = getActivity().findViewById(R.id.container);
        // Menu mode 1 selects background_color; every other mode selects user_mode_background.
        container.setBackgroundResource(getMenuMode() == 1 ? R.color.background_color : R.color.user_mode_background);
        // The new CouponsFragment serves only as the lookup key for findFragment; when the coupon
        // list is on the stack, clearMile is called on the existing list. PAGE_ID and
        // WEB_PAGE_COUPON_ID must then be numeric strings, or Integer.parseInt throws.
        CouponsFragment couponListFragment = new CouponsFragment();
        if (getRouter().hasScreen("COUPONS_TOP_SCREEN")) {
            ((CouponsFragment) getRouter().findFragment(couponListFragment)).clearMile(Integer.parseInt(getArguments().getString("PAGE_ID")), Integer.parseInt(getArguments().getString("WEB_PAGE_COUPON_ID")));
        }
        setupWebView();
        // The spinner keeps turning until handleUrl hides progress_view after the first page
        // finishes.
        startProgressAnimation(rootView);
        bindClickListeners(rootView);
    }

    private void startProgressAnimation(View rootView) {
        Animation rotation = AnimationUtils.loadAnimation(getContext(), R.anim.progress_animation);
        rootView.findViewById(R.id.progress_view).findViewById(R.id.progress).startAnimation(rotation);
    }

    private void bindClickListeners(View rootView) {
        // Back, iine and the textReturn view all route to this fragment's onClick, which tells
        // them apart by view id.
        ImageView[] clickable = {(ImageView) rootView.findViewById(R.id.back), (ImageView) rootView.findViewById(R.id.iine)};

        int count = clickable.length;
        for (int j = 0; j < count; j++) {
            clickable[j].setOnClickListener(this);
        }

        View actionReturn = rootView.findViewById(R.id.textReturn);
        actionReturn.setOnClickListener(this);
    }

    /**
     * Sets up the WebView and starts the first load: the cache is cleared and turned off so each
     * open fetches the page fresh, while saved passwords, form data and autofill are turned off.
     * The bridge's client handles page events until handleUrl swaps in the link-catching client.
     * The view stays invisible until the first page finishes.
     */
    @SuppressLint({"SetJavaScriptEnabled"})
    private void setupWebView() {
        this.webView.setWebChromeClient(new FullscreenChromeClient());
        this.webView.clearCache(true);
        this.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setSavePassword(false);
        this.webView.getSettings().setSaveFormData(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.webView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
        this.webView.getSettings().setLoadWithOverviewMode(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webClientHelper.addListener(this);
        this.webView.setWebViewClient(this.webClientHelper.getManager());
        // The contains check keeps the user-agent suffix from being added twice when the settings
        // already carry it.
        if (!this.webView.getSettings().getUserAgentString().contains(" PridatiaApp")) {
            this.webView.getSettings().setUserAgentString(this.webView.getSettings().getUserAgentString() + " PridatiaApp");
        }
        this.webClientHelper.setHandler(this);
        // When both keys exist, WEB_PAGE_ID wins and WEB_PAGE_URL is ignored.
        if (getArguments().containsKey("WEB_PAGE_ID")) {
            loadPageById(getArguments().getString("WEB_PAGE_ID"));
        } else if (getArguments().containsKey("WEB_PAGE_URL")) {
            // The app's headers (cookie, device id, key, bearer) go to the app's own host only
            String pageUrl = getArguments().getString("WEB_PAGE_URL");
            this.webView.loadUrl(pageUrl, UrlHostChecker.isSameHost(getString(R.string.app_url), pageUrl) ? this.extraHeaders : new HashMap<String, String>());
            // Direct URL loads always log category 5; page-id loads log the category that
            // resolveByte gives for the id.
            logEvent((byte) 5);
        }
        this.webView.setVisibility(View.INVISIBLE);
    }


    @Override
    public void onActivityStateSaved(Bundle savedInstanceState) {
        // Releases the bridge and saves the analytics cookies, so those written during this page
        // survive the activity being re-created.
        this.webClientHelper.release();
        AnalyticsLogger.getInstance().saveCookies(getContext());
        FlagHolder flagHolder = new FlagHolder();
        flagHolder.reset();
    }

    /**
     * Runs after each finished page. Marking the topic read and requesting the coupon come first,
     * and any exception there (such as a missing or non-numeric PAGE_ID) is ignored so link
     * handling still runs. App-scheme URLs are routed by their action and return without showing
     * the WebView; other URLs show it, install the link-catching client and hide the progress and
     * no-connection views.
     */
    private void handleUrl(String url) {
        try {
            TopicManager.getInstance().getTopics().markReadById(Integer.parseInt(getArguments().getString("PAGE_ID")));
            requestCoupon(getArguments().getString("PAGE_ID"), getArguments().getString("WEB_PAGE_COUPON_ID"));
        } catch (Exception e) {
        }
        Uri uri = Uri.parse(url);
        // App links carry the requested screen change in the "action" query parameter
        if (uri.getScheme().equals("pridatia-app")) {
            // A fragment that is no longer attached cannot reach its router or context, so the
            // link is dropped.
            if ((getActivity() == null) || (!isAdded())) {
                return;
            }
            SlidingMenuFragment realFragment;
            if (uri.getQueryParameter("action") == null) {
                return;
            }
            int actionType = Integer.parseInt(uri.getQueryParameter("action"));
            // Actions 5, 8 and 3 push a coupon, info or topic page and set needsRefresh; 20 pops
            // to the top; 18 opens an external app; 7, 11, 14, 15 and 16 pop back to
            // WEB_COUPON_SCREEN; 19 shows the 404 dialog. Unknown actions do nothing.
            switch (actionType) {
                case 5:
                    this.needsRefresh = true;
                    // For action=5, id=12, is_favorite=1, favorite=30, the new page gets the
                    // link's url, this page's URL as referer, PAGE_ID "12", coupon id "0", iine 1
                    // and count 30. setUrlAndReferer must run before setPageArgs because it
                    // creates the Bundle that setPageArgs writes into.
                    realFragment = new CouponWebFragment();
                    ((CouponWebFragment) realFragment).setUrlAndReferer(uri.getQueryParameter("url"), getArguments().getString("WEB_PAGE_URL"));
                    ((CouponWebFragment) realFragment).setPageArgs(uri.getQueryParameter("id"), "0", Integer.parseInt(uri.getQueryParameter("is_favorite")), Integer.parseInt(uri.getQueryParameter("favorite")));
                    getRouter().addFragmentInternal(realFragment, true, true, "WEB_COUPON_SCREEN");
                    break;
                default:
                    break;
                case 8:
                    this.needsRefresh = true;
                    realFragment = new WebPageFragment();
                    ((WebPageFragment) realFragment).setInfoPage(uri.getQueryParameter("url"), getArguments().getString("WEB_PAGE_URL"));
                    ((WebPageFragment) realFragment).setInfoId(Integer.parseInt(uri.getQueryParameter("id")));
                    getRouter().addFragmentInternal(realFragment, true, true, "WEB_INFO_SCREEN");
                    break;
                case 20:
                    new TopicsFragment();
                    getRouter().popToTop();
                    break;
                case 3:
                    this.needsRefresh = true;
                    realFragment = new TopicWebViewFragment();
                    ((TopicWebViewFragment) realFragment).setPageUrlAndReferer(uri.getQueryParameter("url"), getArguments().getString("WEB_PAGE_URL"));
                    ((TopicWebViewFragment) realFragment).setTopicState(Integer.parseInt(uri.getQueryParameter("id")), Integer.parseInt(uri.getQueryParameter("is_favorite")), Integer.parseInt(uri.getQueryParameter("favorite")));
                    getRouter().addFragmentInternal(realFragment, true, true, "WEB_TOPICS_SCREEN");
                    break;
                case 18:
                    // The flag is set before the URL check, so even an empty url makes the next
                    // resume pop back.
                    this.returnFromExternal = true;
                    String url_str = uri.getQueryParameter("url");
                    if (url_str == null || url_str.length() == 0) {
                        return;
                    }
                    Uri parse = Uri.parse(url_str);
                    Intent intent = new Intent("android.intent.action.VIEW", parse);
                    getContext().startActivity(intent);
                    break;
                case 11:
                case 7:
                    getRouter().popToScreen("WEB_COUPON_SCREEN");
                    break;
                case 14:
                case 15:
                case 16:
                    getRouter().popToScreen("WEB_COUPON_SCREEN");
                    break;
                case 19:
                    // Only one 404 dialog is shown at a time; its OK button pops back to
                    // WEB_COUPON_SCREEN.
                    if ((this.errorDialog != null) && (this.errorDialog.isShowing())) {
                        return;
                    }
                    this.errorDialog = null;
                    this.errorDialog = new AlertDialog.Builder(getContext()).setMessage(getString(R.string.err_code_404)).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getRouter().popToScreen("WEB_COUPON_SCREEN");
                        }
                    }).show();
            }
            return;
        }
        this.webView.setVisibility(View.VISIBLE);
        // PageClient is built around the bridge's client; the override below catches app-scheme
        // links during later navigation. It returns true when it handled a link so the WebView
        // does not load it, and false for every other URL so the WebView loads it itself.
        this.webView.setWebViewClient(new PageClient(this.webClientHelper.getManager()) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if ((getActivity() == null) || (!isAdded())) {
                    return false;
                }
                new JSONObject();
                new JSONArray();

                Uri uri = Uri.parse(url);
                if (!uri.getScheme().equals("pridatia-app")) {
                    return false;
                }

                if (uri.getQueryParameter("action") == null) {
                    return false;
                }
                int actionType = Integer.parseInt(uri.getQueryParameter("action"));
                // Mirrors the first-load switch with some differences: action 17 exists only here,
                // action 18 pops to the screen named "" after launching and does not set
                // returnFromExternal, and a showing 404 dialog hands the link back to the WebView.
                switch (actionType) {
                    case 5:
                        CouponWebFragment.this.needsRefresh = true;
                        CouponWebFragment couponWebFragment = new CouponWebFragment();
                        couponWebFragment.setUrlAndReferer(uri.getQueryParameter("url"), CouponWebFragment.this.getArguments().getString("WEB_PAGE_URL"));
                        couponWebFragment.setPageArgs(uri.getQueryParameter("id"), "0", Integer.parseInt(uri.getQueryParameter("is_favorite")), Integer.parseInt(uri.getQueryParameter("favorite")));
                        getRouter().addFragmentInternal(couponWebFragment, true, true, "WEB_COUPON_SCREEN");
                        return true;
                    case 8:
                        CouponWebFragment.this.needsRefresh = true;
                        WebPageFragment webPageFragment = new WebPageFragment();
                        webPageFragment.setInfoPage(uri.getQueryParameter("url"), CouponWebFragment.this.getArguments().getString("WEB_PAGE_URL"));
                        webPageFragment.setInfoId(Integer.parseInt(uri.getQueryParameter("id")));
                        getRouter().addFragmentInternal(webPageFragment, true, true, "WEB_INFO_SCREEN");
                        return true;
                    case 3:
                        CouponWebFragment.this.needsRefresh = true;
                        TopicWebViewFragment topicWebViewFragment = new TopicWebViewFragment();
                        topicWebViewFragment.setPageUrlAndReferer(uri.getQueryParameter("url"), CouponWebFragment.this.getArguments().getString("WEB_PAGE_URL"));
                        topicWebViewFragment.setTopicState(Integer.parseInt(uri.getQueryParameter("id")), Integer.parseInt(uri.getQueryParameter("is_favorite")), Integer.parseInt(uri.getQueryParameter("favorite")));
                        getRouter().addFragmentInternal(topicWebViewFragment, true, true, "WEB_TOPICS_SCREEN");
                        return true;
                    // Action 17 marks this coupon used in the coupon list, fetches page info (type
                    // 6) for favorites and points, and pushes a new coupon page with the same URL,
                    // ids, iine state and count under WEB_COUPON_USED_SCREEN. setUrlArg creates
                    // its Bundle first, and no referer is passed on.
                    case 17:
                        CouponsFragment couponListFragment = new CouponsFragment();
                        if (getRouter().hasScreen("COUPONS_TOP_SCREEN")) {
                            ((CouponsFragment) getRouter().findFragment(couponListFragment)).markUsed(Integer.parseInt(CouponWebFragment.this.getArguments().getString("PAGE_ID")), Integer.parseInt(CouponWebFragment.this.getArguments().getString("WEB_PAGE_COUPON_ID")));
                        }

                        CouponWebFragment.this.requestPageInfo(CouponWebFragment.this.getArguments().getString("PAGE_ID"));
                        CouponWebFragment usedCouponFragment = new CouponWebFragment();
                        usedCouponFragment.setUrlArg(CouponWebFragment.this.getArguments().getString("WEB_PAGE_URL"));
                        usedCouponFragment.setPageArgs(CouponWebFragment.this.getArguments().getString("PAGE_ID"), CouponWebFragment.this.getArguments().getString("WEB_PAGE_COUPON_ID"), CouponWebFragment.this.getArguments().getInt("WEB_PAGE_IINE"), CouponWebFragment.this.getArguments().getInt("WEB_PAGE_IINE_COUNT"));
                        getRouter().addFragmentInternal(usedCouponFragment, true, true, "WEB_COUPON_USED_SCREEN");
                        return true;
                    case 20:
                        getRouter().popToTop();
                        return true;
                    case 18:
                        String extUrl = uri.getQueryParameter("url");
                        if (extUrl == null || extUrl.length() == 0) {
                            // An empty or missing url returns false, so the WebView gets the
                            // app-scheme link back.
                            return false;
                        }
                        Uri intent = Uri.parse(extUrl);
                        Intent intent1 = new Intent("android.intent.action.VIEW", intent);
                        getContext().startActivity(intent1);
                        getRouter().popToScreen("");
                        return true;
                    case 11:
                    case 7:
                        getRouter().popToScreen("WEB_COUPON_SCREEN");
                        return true;
                    case 14:
                    case 15:
                    case 16:
                        getRouter().popToScreen("WEB_COUPON_SCREEN");
                        return true;
                    case 19:
                        if ((CouponWebFragment.this.errorDialog != null) && (CouponWebFragment.this.errorDialog.isShowing())) {
                            return false;
                        }
                        CouponWebFragment.this.errorDialog = null;
                        CouponWebFragment.this.errorDialog = new AlertDialog.Builder(getContext()).setMessage(getString(R.string.err_code_404)).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getRouter().popToScreen("WEB_COUPON_SCREEN");
                            }
                        }).show();
                        return true;
                    default:
                }
                return false;
            }
        });
        // getView is null once the view is destroyed, so the progress views are hidden only while
        // it still exists.
        View rootView = getView();
        if (rootView != null) {
            View progress = rootView.findViewById(R.id.progress_view);
            View notConnect = rootView.findViewById(R.id.not_connect);
            progress.setVisibility(View.INVISIBLE);
            notConnect.setVisibility(View.INVISIBLE);
        }

        // Each normal page that finishes is logged through the bridge.
        this.webClientHelper.logEvent(url);
    }

    @Override
    public boolean handlePush(SettingsManager pushModel) {
        if (this.first_onResume) {
            showPushMessage();
        }
        return false;
    }

    @Override
    public void onClick(View clickedView) {
        // Back and textReturn pop to WEB_COUPON_SCREEN when it is on the stack, otherwise to
        // WEB_TOPICS_SCREEN.
        if ((clickedView.getId() == R.id.back) || (clickedView.getId() == R.id.textReturn)) {
            if (getRouter().hasScreen("WEB_COUPON_SCREEN")) {
                getRouter().popToScreen("WEB_COUPON_SCREEN");
            } else {
                getRouter().popToScreen("WEB_TOPICS_SCREEN");
            }
        }
        if (clickedView.getId() == R.id.iine) {
            // The tap does not flip the icon directly; addIine or removeIine asks the server, and
            // only its success calls toggleIine.
            if (this.iineChecked) {
                removeIine();
            } else {
                addIine();
            }
        }
    }

    @Override
    public boolean handleBackPress() {
        // Short-circuit order: the base class first, then WebView history, and only when neither
        // handled the press may closeIfFinished end the task.
        return super.handleBackPress() || handleBackInWeb() || closeIfFinished();
    }

    /**
     * Goes back one step in WebView history when possible; when the fullscreen frame is showing it
     * also pauses the WebView. Returns true only when it went back.
     */
    private boolean handleBackInWeb() {
        boolean hasBackAction = false;
        if (this.webView.canGoBack()) {
            this.webView.goBack();
            hasBackAction = true;
        }
        if ((this.customViewFrame != null) && (this.customViewFrame.getVisibility() == View.VISIBLE)) {
            this.webView.onPause();
        }
        return hasBackAction;
    }

    private boolean closeIfFinished() {
        // When currentPageId is on the bridge's whitelist, the back press ends the whole task;
        // pages loaded from WEB_PAGE_URL leave the id null.
        boolean closeApp = this.webClientHelper.isWhitelisted(this.currentPageId);
        if (closeApp) {
            getActivity().finishAndRemoveTask();
        }
        return closeApp;
    }

    private void checkPageAccess(String pageId) {
        // Pages that fail the bridge's blacklist check call onAppExit right after their load
        // starts.
        if (!this.webClientHelper.isNotBlacklisted(pageId)) {
            onAppExit();
        }
    }

    /**
     * Resolves the page id to a URL and loads it with the app headers. The WEB_PAGE_TOKEN is
     * appended only when the id matches tokenStore's action and the token is non-empty, e.g.
     * ".../page" with token "abc" becomes ".../page/abc", and tokenStore's session is then ended.
     * currentPageId is set before the null check, so back handling sees the id even when no URL
     * resolves.
     */
    private void loadPageById(String pageId) {
        String token = getArguments().getString("WEB_PAGE_TOKEN");
        boolean isDeepLinkPage = pageId.equals(this.tokenStore.getAction());
        String url = this.urlResolver.lookupName(pageId);
        if ((url != null) && (isDeepLinkPage) && (token != null) && (!token.isEmpty())){
            url = url + "/" + token;
            this.tokenStore.finishSession();
        }
        this.currentPageId = pageId;
        if (url == null) {
            return;
        }
        this.webView.loadUrl(url, this.extraHeaders);
        // The access check and logging come after loadUrl, so a blocked page has already started
        // loading when onAppExit runs.
        checkPageAccess(pageId);
        logEvent(this.webClientHelper.resolveByte(pageId));
    }

    /**
     * Shows the PROGRESS dialog and asks the server to like the coupon with PAGE_ID. Each of the
     * three outcomes closes the progress dialog first: a failure shows an error dialog whose
     * button retries addIine, success stores the new count and flips the icon, and invalidate
     * shows the update dialog.
     */
    private void addIine() {
        getSharedSession().enqueue(new ProgressDialog()).pushPending("PROGRESS");
        this.couponRepository.likeCoupon(getContext(), getArguments().getString("PAGE_ID"), new SizeListener() {
            @Override
            public void notifyChange(ApiResponse response) {
                getSharedSession().popTo("PROGRESS");
                getSharedSession().popAll();
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        addIine();
                    }
                };
                CouponWebFragment.this.showErrorDialog(CouponWebFragment.this.errorDialog, response, listener, true);
            }

            @Override
            public void chooseSize(int iineCount) {
                getSharedSession().popTo("PROGRESS");
                getSharedSession().popAll();
                // The count is stored before toggleIine so the coupon list refresh inside it reads
                // the new count.
                CouponWebFragment.this.setIineCount(iineCount);
                CouponWebFragment.this.toggleIine();
            }

            @Override
            public void invalidate() {
                getSharedSession().popTo("PROGRESS");
                getSharedSession().popAll();
                CouponWebFragment.this.showUpdateDialog(CouponWebFragment.this.errorDialog);
            }
        });
    }

    /**
     * Mirrors addIine with unlikeCoupon; a failure retries removeIine, and success stores the
     * count and flips the icon.
     */
    private void removeIine() {
        getSharedSession().enqueue(new ProgressDialog()).pushPending("PROGRESS");
        this.couponRepository.unlikeCoupon(getContext(), getArguments().getString("PAGE_ID"), new ClipListener() {
            @Override
            public void reflow(ApiResponse response) {
                getSharedSession().popTo("PROGRESS");
                getSharedSession().popAll();
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeIine();
                    }
                };
                CouponWebFragment.this.showErrorDialog(CouponWebFragment.this.errorDialog, response, listener, true);
            }

            @Override
            public void clip(int iineCount) {
                getSharedSession().popTo("PROGRESS");
                getSharedSession().popAll();
                CouponWebFragment.this.setIineCount(iineCount);
                CouponWebFragment.this.toggleIine();
            }

            @Override
            public void invalidate() {
                getSharedSession().popTo("PROGRESS");
                getSharedSession().popAll();
                CouponWebFragment.this.showUpdateDialog(CouponWebFragment.this.errorDialog);
            }
        });
    }

    // Shows HTML5 fullscreen content (e.g. video) in the overlay frame
    class FullscreenChromeClient extends WebChromeClient {
        WebView webView = null;

        FullscreenChromeClient() {
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            CouponWebFragment.this.customViewFrame.removeView(CouponWebFragment.this.customView);
            CouponWebFragment.this.customView = null;
            CouponWebFragment.this.customViewFrame.setVisibility(View.GONE);
            CouponWebFragment.this.webView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onShowCustomView(final View view, final WebChromeClient.CustomViewCallback callback) {
            // Only one fullscreen view at a time; a second request is told at once that it was
            // hidden.
            if (CouponWebFragment.this.customView != null) {
                callback.onCustomViewHidden();
                return;
            }

            // Expects the given view to be a FrameLayout with at least one child; the key listener
            // sits on that child so the back key can end fullscreen.
            View rawFrameView = ((FrameLayout) view).getChildAt(0);
            view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            rawFrameView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                        // Both calls are needed: the callback tells the WebView that fullscreen
                        // ended, and onHideCustomView restores this fragment's views.
                        callback.onCustomViewHidden();
                        onHideCustomView();
                        return true;
                    }
                    return false;
                }
            });
            CouponWebFragment.this.customView = view;
            CouponWebFragment.this.customViewFrame.setVisibility(View.VISIBLE);
            CouponWebFragment.this.customViewFrame.setBackgroundColor(Color.BLACK);
            CouponWebFragment.this.customViewFrame.bringToFront();
            CouponWebFragment.this.webView.setVisibility(View.GONE);
            // The frame is brought to the front and the WebView hidden before the view is added,
            // so the content fills the black frame.
            CouponWebFragment.this.customViewFrame.addView(CouponWebFragment.this.customView);
        }
    }

    final void setIineCount(int count) {
        // Returns when detached, since the views and arguments may no longer belong to a live
        // screen.
        if ((getActivity() == null) || (!isAdded())) {
            return;
        }
        Bundle copy = getArguments();
        // The count goes into the arguments so toggleIine and a later re-creation read the same
        // value; e.g. 31 shows as "31".
        copy.putInt("WEB_PAGE_IINE_COUNT", count);
        try {
            setArguments(copy);
        } catch (IllegalStateException e) {
        }
        this.iineCountView.setText(String.format("%d", new Object[]{Integer.valueOf(count)}));
    }

    final void setIineState(int state) {
        if ((getActivity() == null) || (!isAdded())) {
            return;
        }
        Bundle copy = getArguments();
        // Any non-zero state is stored as 1, e.g. 2 becomes 1, so WEB_PAGE_IINE stays 0 or 1; the
        // icon follows night mode.
        if (state == 0) {
            if (isNightMode(getContext())) {
                this.iineButton.setImageResource(R.drawable.header_iine_dark_00);
            } else {
                this.iineButton.setImageResource(R.drawable.header_iine_00);
            }
            state = 0;
        } else {
            if (isNightMode(getContext())) {
                this.iineButton.setImageResource(R.drawable.header_iine_dark_01);
            } else {
                this.iineButton.setImageResource(R.drawable.header_iine_01);
            }
            state = 1;
        }
        copy.putInt("WEB_PAGE_IINE", state);
        this.iineChecked = (state != 0);
        try {
            setArguments(copy);
        } catch (IllegalStateException e) {
        }
    }

    private void animateIine() {
        // Only the scale_animation resource is played on the button.
        Animation rotation = AnimationUtils.loadAnimation(getContext(), R.anim.scale_animation);
        ScaleAnimation anim = new ScaleAnimation(1.0F, 4.0F, 1.0F, 4.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        anim.setDuration(2000L);
        anim.setRepeatCount(0);
        anim.setFillAfter(false);
        this.iineButton.startAnimation(rotation);
    }

    final void showIineEffect(int points) {
        if ((getActivity() == null) || (!isAdded())) {
            return;
        }
        // The point animation appears only for a positive point count; zero or negative does
        // nothing.
        if (points > 0) {
            PointGetAnimationDialog dialog = PointGetAnimationDialog.newInstance();

            // Dismiss the point animation after two seconds
            Looper looper = Looper.getMainLooper();
            Handler handler = new Handler(looper);
            // The delayed pop is scheduled on the main looper before the dialog is queued, and it
            // skips the pop when the activity is gone by then.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        return;
                    }
                    getSharedSession().popTo("ANIME");
                }
            }, 2000L);
            dialog.setPoints(points);
            getSharedSession().enqueue(dialog).pushPending("ANIME");
        }
    }

    /**
     * Flips the stored iine state from its current value, not from the server: unchecked becomes
     * checked with the 01 icon, animation and argument 1, and checked becomes 00 with 0. It then
     * refreshes this coupon's entry in the coupon list when that screen is on the stack, using the
     * arguments just written.
     */
    private void toggleIine() {
        if ((getActivity() == null) || (!isAdded())) {
            return;
        }
        Bundle args = getArguments();
        if (!this.iineChecked) {
            if (isNightMode(getContext())) {
                this.iineButton.setImageResource(R.drawable.header_iine_dark_01);
            } else {
                this.iineButton.setImageResource(R.drawable.header_iine_01);
            }
            animateIine();
            args.putInt("WEB_PAGE_IINE", 1);
        } else {
            if (isNightMode(getContext())) {
                this.iineButton.setImageResource(R.drawable.header_iine_dark_00);
            } else {
                this.iineButton.setImageResource(R.drawable.header_iine_00);
            }
            args.putInt("WEB_PAGE_IINE", 0);
        }
        this.iineChecked = (!this.iineChecked);
        CouponsFragment couponListFragment = new CouponsFragment();
        try {
            setArguments(args);
        } catch (IllegalStateException e) {
        }
        if (getRouter().hasScreen("COUPONS_TOP_SCREEN")) {
            ((CouponsFragment) getRouter().findFragment(couponListFragment)).refreshFavorite(Integer.parseInt(getArguments().getString("PAGE_ID")), getArguments().getInt("WEB_PAGE_IINE"), getArguments().getInt("WEB_PAGE_IINE_COUNT"));
        }
    }

    /**
     * Replaces the whole arguments Bundle, dropping any earlier keys, so it must come before
     * setPageArgs.
     */
    public void setUrlArg(String url) {
        Bundle arg = new Bundle();
        arg.putString("WEB_PAGE_URL", url);
        try {
            setArguments(arg);
        } catch (IllegalStateException e) {
        }
    }

    /**
     * Also replaces the whole Bundle; the referer later becomes the Referer header in
     * addRequestHeaders.
     */
    public void setUrlAndReferer(String url, String referer) {
        Bundle arg = new Bundle();
        arg.putString("WEB_PAGE_URL", url);
        arg.putString("WEB_PAGE_REFERER", referer);
        try {
            setArguments(arg);
        } catch (IllegalStateException e) {
        }
    }

    private void logEvent(byte category) {
        // Statistics.hasFlag is called with flag 1 every time, and also with flag 4 unless the
        // menu mode is -1.
        Statistics.hasFlag(category, (byte) 1);
        if (getMenuMode() == -1) {
            return;
        }
        Statistics.hasFlag(category, (byte) 4);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request codes 1 and 2 with RESULT_OK switch the menu mode to 0; anything else is
        // ignored.
        if ((requestCode != 1) && (requestCode != 2)) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        setMenuMode(0);
    }

    /**
     * Requests favorite data with type 3. pageId must be numeric; couponId is optional, and null,
     * empty or negative values give a sub id of 0, e.g. "-3" gives 0 and "7" gives 7.
     */
    final void requestCoupon(String pageId, String couponId) {
        int mainId = Integer.valueOf(pageId);
        int subId = 0;
        if ((couponId != null) && (!couponId.isEmpty())) {
            subId = Integer.valueOf(couponId);
            subId = Math.max(0, subId);
        }
        this.couponApi.fetchFavorites(getContext(), 3, mainId, subId, new SendCallback(this, pageId, couponId));
    }

    /**
     * Static callback that keeps the owner and both ids, so its retry repeats exactly the same
     * request.
     */
    private static class SendCallback implements ShadowListener {
        final String couponId;
        final String pageId;
        final CouponWebFragment owner;

        SendCallback(CouponWebFragment owner, String pageId, String couponId) {
            this.owner = owner;
            this.pageId = pageId;
            this.couponId = couponId;
        }

        @Override
        public void emit(ApiResponse response) {
            this.owner.getSharedSession().popTo("PROGRESS");
            this.owner.getSharedSession().popAll();
            DialogInterface.OnClickListener listener = new RetryClickListener(this);
            this.owner.showErrorDialog(this.owner.errorDialog, response, listener, true);
        }

        @Override
        public void extend(LotteryResponse response) {
            // A negative count or state is left unchanged; only values of 0 or more update the
            // header and arguments.
            if (response.getFavoriteCount() >= 0) {
                this.owner.setIineCount(response.getFavoriteCount());
            }
            if (response.getIsFavorite() >= 0) {
                this.owner.setIineState(response.getIsFavorite());
            }
            this.owner.couponApi.setFavorites(response);
            this.owner.getSharedSession().popTo("PROGRESS");
            this.owner.getSharedSession().popAll();
            // Error code 2 suppresses the point animation; other codes show it when points are
            // positive.
            if (response.getErrorCode() != 2) {
                this.owner.showIineEffect(response.getEarnedPoint());
            }
        }

        @Override
        public void invalidate() {
            this.owner.getSharedSession().popTo("PROGRESS");
            this.owner.getSharedSession().popAll();
            this.owner.showUpdateDialog(this.owner.errorDialog);
        }

        private static class RetryClickListener implements DialogInterface.OnClickListener {
            final CouponWebFragment.SendCallback callback;

            RetryClickListener(CouponWebFragment.SendCallback callback) {
                this.callback = callback;
            }

            @Override
            public void onClick(DialogInterface dialogInterface, int choice) {
                // Retry calls requestCoupon again with the same page and coupon ids.
                this.callback.owner.requestCoupon(this.callback.pageId, this.callback.couponId);
            }
        }
    }

    /**
     * Fetches favorite data with type 6 and sub id 0 after a coupon is used; a failure only closes
     * the progress dialog and offers no retry.
     */
    private void requestPageInfo(String pageId) {
        int mainId = Integer.valueOf(pageId);
        couponApi.fetchFavorites(getContext(), 6, mainId, 0, new ShadowListener() {
            @Override
            public void emit(ApiResponse response) {
                getSharedSession().popTo("PROGRESS");
                getSharedSession().popAll();
            }

            @Override
            public void extend(LotteryResponse favoriteResponse) {
                couponApi.setFavorites(favoriteResponse);
                getSharedSession().popTo("PROGRESS");
                getSharedSession().popAll();
                if (favoriteResponse.getErrorCode() != 2) {
                    showIineEffect(favoriteResponse.getEarnedPoint());
                }
            }

            @Override
            public void invalidate() {
                getSharedSession().popTo("PROGRESS");
                getSharedSession().popAll();
                showUpdateDialog(errorDialog);
            }
        });
    }

    private void showPushMessage() {
        SettingsManager manager = SettingsManager.getInstance();
        // With no note nothing is shown and first_onResume stays true, so the next push can try
        // again.
        if (TextUtils.isEmpty(manager.note)) {
            this.first_onResume = true;
            return;
        }
        this.first_onResume = false;
        String buttonText = "";
        // The first button gets the text "OK" only when both the label and the url are set, since
        // only then can openPushTarget open a screen.
        if ((!TextUtils.isEmpty(manager.label)) && (!TextUtils.isEmpty(manager.url))) {
            buttonText = "OK";
        }
        OneTextTwoButtonDialog dialog = OneTextTwoButtonDialog.newInstance("PUSH通知", manager.body, buttonText, "閉じる", "");
        dialog.setButtonListeners(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons close the push dialog, allow the next one and clear the push data;
                // only this first button also opens the target.
                getSharedSession().popTo("PUSH");
                openPushTarget();
                first_onResume = true;
                clearPushData();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSharedSession().popTo("PUSH");
                first_onResume = true;
                clearPushData();
            }
        });
        getSharedSession().enqueue(dialog).pushPending("PUSH");
    }

    // Opens the screen that the received push message points to
    private void openPushTarget() {
        TextProvider helper = TextProvider.getInstance();
        SettingsManager manager = SettingsManager.getInstance();
        TopicManager tempMemory = TopicManager.getInstance();
        // The label selects the screen and manager.url supplies the id; for topic, coupon and
        // information it must be numeric, because Integer.parseInt reads it. The referer is
        // TextProvider text 13 followed by the id.
        if (manager.url != null) {
            SlidingMenuFragment fragment = null;
            switch (manager.label) {
                case "topic":
                    TopicManager topicTemp = TopicManager.getInstance();
                    String topicUrl = UrlManager.getInstance().getUrlById("WEB-03").getUrl() + manager.url;
                    fragment = new TopicWebViewFragment();
                    ((TopicWebViewFragment) fragment).setPageUrlAndReferer(topicUrl, helper.getText(13) + manager.url);
                    topicTemp.sortIndex = Integer.parseInt(manager.url);
                    topicTemp.filterIndex = 0;
                    topicTemp.topicIndex = 0;
                    ((TopicWebViewFragment) fragment).setTopicState(topicTemp.sortIndex, topicTemp.filterIndex, topicTemp.topicIndex);
                    tempMemory.getTopics().markReadById(Integer.parseInt(manager.url));
                    getRouter().addFragmentInternal(fragment, true, true, "WEB_TOPICS_SCREEN");
                    break;
                case "coupon":
                    CouponManager couponManager = CouponManager.getInstance();
                    // For url "42" the coupon URL is the WEB-08 base followed by "42/0", and the
                    // page gets PAGE_ID "42", coupon id "0", iine 0 and count 0.
                    String couponUrl = UrlManager.getInstance().getUrlById("WEB-08").getUrl() + manager.url + "/0";
                    fragment = new CouponWebFragment();
                    ((CouponWebFragment) fragment).setUrlAndReferer(couponUrl, helper.getText(13) + manager.url);
                    couponManager.keyword = String.valueOf(manager.url);
                    couponManager.offset = 0;
                    couponManager.limit = 0;
                    ((CouponWebFragment) fragment).setPageArgs(couponManager.keyword, String.valueOf(0), couponManager.offset, couponManager.limit);
                    tempMemory.getTopics().markReadById(Integer.parseInt(manager.url));
                    getRouter().addFragmentInternal(fragment, true, true, "WEB_COUPON_SCREEN");
                    break;
                case "information":
                    String webUrl = UrlManager.getInstance().getUrlById("WEB-09").getUrl() + manager.url;
                    fragment = new WebPageFragment();
                    ((WebPageFragment) fragment).setInfoPage(webUrl, helper.getText(13) + manager.url);
                    tempMemory.getTopics().markReadById(Integer.parseInt(manager.url));
                    getRouter().addFragmentInternal(fragment, true, true, "WEB_INFO_SCREEN");
                    break;
                case "store":
                    StoresFragment storesFragment = new StoresFragment();
                    // Unlike the web screens, the stores list is added with false as its third
                    // flag.
                    getRouter().addFragmentInternal(storesFragment, true, false, "STORE_TOP_SCREEN");
            }
        }
    }

    private void clearPushData() {
        SettingsManager settings = SettingsManager.getInstance();
        // The push fields are blanked inside every callback of the settings fetch, so they stay
        // set until that request ends; invalidate also shows the update dialog.
        settings.fetchSettings(getContext(), new RefreshListener() {
            @Override
            public void refresh(ApiResponse response) {
                settings.body = "";
                settings.label = "";
                settings.url = "";
                settings.note = "";
            }

            @Override
            public void stop() {
                settings.body = "";
                settings.label = "";
                settings.url = "";
                settings.note = "";
            }

            @Override
            public void invalidate() {
                showUpdateDialog(errorDialog);
                settings.body = "";
                settings.label = "";
                settings.url = "";
                settings.note = "";
            }
        });
    }
}
