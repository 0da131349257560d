/*
 * A sliding-menu screen that shows one web page and turns in-app links in it into native
 * navigation. onViewCreated must run first: it builds the bridge, the lookup and holder objects
 * and the request headers, then calls setupWebView, which starts the first load by page id or by
 * URL. When the bridge reports a finished page, onPageFinished sends errors to a not-found dialog
 * and everything else to handleUrl. There, app-scheme URLs carry a numeric action that opens
 * screens, pops the router, launches other apps, saves a profile or fetches points, while any
 * other URL reveals the web view and installs a client that intercepts later app-scheme links.
 * Lifecycle and back-press methods pause and resume the router queue and web view, push a passcode
 * screen on resume, and fall back through web history before finishing the task.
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
import android.os.Handler;
import android.os.Looper;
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
import app.list.TopicsFragment;

import app.managers.AppState;
import app.managers.FavoriteManager;
import app.managers.SettingsManager;
import app.managers.UserSession;

import app.web.helpers.AnalyticsHolder;
import app.web.helpers.FlagHolder;
import app.web.helpers.LookupHolder;
import app.web.helpers.PageClient;
import app.web.helpers.SdkFacade;
import app.web.helpers.StoreHolder;
import app.web.helpers.WebViewBridge;

import app.listener.FillListener;
import app.listener.ShadowListener;

import app.card.LotteryResponse;
import app.coupon.model.ApiResponse;

import app.dialog.PointGetAnimationDialog;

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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the footer click listener, as the page-event listener registered with the bridge, and
 * as the view callback set as the bridge's handler.
 */
public class WebMenuFragment2 extends SlidingMenuFragment implements View.OnClickListener, PageEventListener, ViewCallback {

    /**
     * Shared by every dialog this screen opens; action 19 checks it so a second 404 message is not
     * stacked on one that is still showing.
     */
    public AlertDialog alertDialog;

    /**
     * Holds the page id passed to loadPageById, not a URL; finishTaskIfRequired tests it on back
     * press, and it stays null when the page was loaded by WEB_PAGE_URL.
     */
    private String currentUrl;
    /**
     * Built once in onViewCreated and sent only with the WEB_PAGE_URL load; loads by page id go
     * out without this map.
     */
    private Map<String, String> headers;
    /**
     * Set in onPause and read in onResume to tell a return from the background apart from the
     * first resume.
     */
    private boolean paused = false;
    /**
     * Set in onViewCreated; onResume checks it so the passcode screen is only pushed once the view
     * exists.
     */
    private boolean viewReady = false;
    /**
     * Becomes true when action 12 receives a gender and a positive birth year and month.
     */
    private boolean profileComplete = false;

    private HeaderView headerView;
    private ExtendWebView webView;
    private WebViewBridge webClientHelper;
    private LookupHolder urlBuilder;
    private StoreHolder couponStore;
    private AnalyticsHolder tokenStore;

    private AppState storeApi;
    private FavoriteManager kmileManager;
    private ClickHandler clickTracker;

    /**
     * Must run after onViewCreated has created the bridge and the headers, because it registers
     * with the first and sends the second. Caching is cleared and turned off so every load comes
     * from the network, and saved passwords, form data and autofill are turned off for these
     * pages.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        webView.clearCache(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setSaveFormData(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }

        // Registering before the client is set makes sure page events from the first load already
        // reach onPageFinished.
        webClientHelper.addListener(this);
        webView.setWebViewClient(webClientHelper.getManager());

        // The contains check stops the user-agent suffix from being appended again if this setup
        // runs more than once on the same view.
        if(!this.webView.getSettings().getUserAgentString().contains(" PridatiaApp")) {
            this.webView.getSettings().setUserAgentString(this.webView.getSettings().getUserAgentString() + " PridatiaApp");
        }

        webClientHelper.setHandler(this);

        // A page id wins over a URL when both are present; with neither key nothing loads and the
        // progress view stays up. getArguments must not be null here.
        if (getArguments().containsKey("WEB_PAGE_ID")) {
            loadPageById(getArguments().getString("WEB_PAGE_ID"));
        } else if (getArguments().containsKey("WEB_PAGE_URL")) {
            webView.loadUrl(getArguments().getString("WEB_PAGE_URL") , headers);
        }

        // Stays hidden behind the progress view until handleUrl sees a finished page that is not
        // an app-scheme URL and reveals it.
        webView.setVisibility(View.INVISIBLE);
    }

    /**
     * Called from onPageFinished with the URL that just finished loading. App-scheme URLs are
     * acted on directly; any other URL means a real page is showing, so the view is revealed and a
     * link-intercepting client is installed.
     */
    private void handleUrl(String url) {

        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // app-scheme URLs carry a numeric "action" that triggers a native screen change
        if (scheme.equals("pridatia-app")) {
            // Navigation needs a live, attached fragment; a late page event after detach is
            // dropped.
            if(getActivity() == null) return;
            if(!isAdded()) return;
            if (uri.getQueryParameter("action") == null) return;
            int action = Integer.parseInt(uri.getQueryParameter("action"));
            switch (action) {
                // Opens a topic page; the query strings are converted with Integer.valueOf and
                // passed as id, is_favorite, favorite in that order.
                case 3:
                    TopicWebViewFragment webTopicsFragment = new TopicWebViewFragment();
                    String goUrl = uri.getQueryParameter("url");
                    String id = uri.getQueryParameter("id");
                    String favorite = uri.getQueryParameter("favorite");
                    String isFavorite = uri.getQueryParameter("is_favorite");
                    webTopicsFragment.setPageUrl(goUrl);
                    webTopicsFragment.setTopicState(Integer.valueOf(id), Integer.valueOf(isFavorite), Integer.valueOf(favorite));
                    getRouter().addFragmentInternal(webTopicsFragment, true, true, "WEB_TOPICS_SCREEN");
                    break;
                // Same shape as action 3 for coupons, with a fixed "0" as the second page
                // argument.
                case 5:
                    CouponWebFragment webCouponFragment = new CouponWebFragment();
                    String goCouponUrl = uri.getQueryParameter("url");
                    String couponId = uri.getQueryParameter("id");
                    String couponFavorite = uri.getQueryParameter("favorite");
                    String couponIsFavorite = uri.getQueryParameter("is_favorite");
                    webCouponFragment.setUrlArg(goCouponUrl);
                    webCouponFragment.setPageArgs(couponId, "0", Integer.valueOf(couponIsFavorite), Integer.valueOf(couponFavorite));
                    getRouter().addFragmentInternal(webCouponFragment, true, true, "WEB_COUPON_SCREEN");
                    break;
                // Actions 7, 11, 14, 15 and 16 all return to the menu screen.
                case 7:
                    getRouter().popToScreen("WEB_MENU_SCREEN");
                    break;
                // The info screen gets its own url plus this fragment's WEB_PAGE_URL argument, and
                // its id parsed as an int.
                case 8:
                    WebPageFragment webInfoFragment = new WebPageFragment();
                    String goInfoUrl = uri.getQueryParameter("url");
                    String infoId = uri.getQueryParameter("id");
                    webInfoFragment.setInfoPage(goInfoUrl, getArguments().getString("WEB_PAGE_URL"));
                    webInfoFragment.setInfoId(Integer.parseInt(infoId));
                    getRouter().addFragmentInternal(webInfoFragment, true, true, "WEB_INFO_SCREEN");
                    break;
                case 11:
                    getRouter().popToScreen("WEB_MENU_SCREEN");
                    break;
                case 14:
                    getRouter().popToScreen("WEB_MENU_SCREEN");
                    break;
                case 15:
                    getRouter().popToScreen("WEB_MENU_SCREEN");
                    break;
                case 16:
                    getRouter().popToScreen("WEB_MENU_SCREEN");
                    break;
                // Hands the url in the query to whatever app handles ACTION_VIEW; a missing or
                // empty url does nothing.
                case 18:
                    final String urlExternal = uri.getQueryParameter("url");
                    if (urlExternal == null || urlExternal.length() == 0) return ;
                    Uri uriExternal = Uri.parse(urlExternal);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uriExternal);
                    getContext().startActivity(intent);
                    return ;
                // Shows the 404 message unless one is already showing; pressing OK returns to the
                // menu screen.
                case 19:
                    if (alertDialog != null && alertDialog.isShowing()) return ;
                    alertDialog = null;
                    alertDialog = new AlertDialog.Builder(getContext())
                            .setMessage(getString(R.string.err_code_404))
                            .setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getRouter().popToScreen("WEB_MENU_SCREEN");
                                }
                            })
                            .show();
                    break;
                case 20:
                    getRouter().popToTop();
                    break;
                // Stores and persists the user id from the page, starts the SDK only when the
                // stored id is non-empty, then clears the router stack.
                case 21:
                    String appUserId = uri.getQueryParameter("app_user_id");
                    UserSession session = UserSession.getInstance();
                    session.setUserId(appUserId);
                    session.saveUserId(getContext());
                    if(session.getUserId().length() > 0) {
                        SdkFacade sdkFacade = new SdkFacade();
                        sdkFacade.initSdk(getContext(), session.getToken());
                    }
                    getRouter().popAll();
                    break;
            }
        } else {
            // A normal page finished: it becomes visible, and from now on links clicked in it pass
            // through the client below.
            webView.setVisibility(View.VISIBLE);
            // Wraps the bridge's own client so its behaviour is kept for other URLs. Returning
            // true tells the WebView the link was handled natively and must not load; returning
            // false lets it load normally.
            webView.setWebViewClient(new PageClient(webClientHelper.getManager()) {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    // Built on every call but only filled by action 12.
                    JSONObject favoriteStoreIds = new JSONObject();
                    JSONArray storeIdArray = new JSONArray();
                    Uri uri = Uri.parse(url);
                    String scheme = uri.getScheme();
                    if (scheme.equals("pridatia-app")) {
                        // When the fragment is detached the link is not handled here and the
                        // WebView is left to deal with it.
                        if(getActivity() == null) return false;
                        if(!isAdded()) return false;
                        if (uri.getQueryParameter("action") == null) return false;
                        int action = Integer.parseInt(uri.getQueryParameter("action"));
                        switch (action) {
                            case 3:
                                TopicWebViewFragment webTopicsFragment = new TopicWebViewFragment();
                                String goUrl = uri.getQueryParameter("url");
                                String id = uri.getQueryParameter("id");
                                String favorite = uri.getQueryParameter("favorite");
                                String isFavorite = uri.getQueryParameter("is_favorite");
                                webTopicsFragment.setPageUrl(goUrl);
                                webTopicsFragment.setTopicState(Integer.valueOf(id), Integer.valueOf(isFavorite), Integer.valueOf(favorite));
                                getRouter().addFragmentInternal(webTopicsFragment, true, true, "WEB_TOPICS_SCREEN");
                                break;
                            // Only handled inside the intercepting client. Progress dialogs are
                            // closed first. Without get_kmile the point summary is fetched
                            // instead; otherwise total_kmile is stored and the gain is shown.
                            // Example: get_kmile=30&total_kmile=500 stores 500 and plays the
                            // animation for 30, while get_kmile=0 goes straight back to the menu.
                            case 4:
                                getSharedSession().popTo("PROGRESS");
                                getSharedSession().popAll();
                                String ticket = uri.getQueryParameter("get_kmile");
                                if(ticket == null) {
                                    loadPointsSummary();
                                    return true;
                                }
                                kmileManager.selectFavorite(Integer.valueOf(uri.getQueryParameter("total_kmile")));
                                int getKmile = Integer.valueOf(uri.getQueryParameter("get_kmile"));
                                if(getKmile > 0) {
                                    showKmileAnimation(getKmile);
                                } else {
                                    getRouter().popToScreen("WEB_MENU_SCREEN");
                                    return true;
                                }
                                break;
                            case 5:
                                CouponWebFragment webCouponFragment = new CouponWebFragment();
                                String goCouponUrl = uri.getQueryParameter("url");
                                String couponId = uri.getQueryParameter("id");
                                String couponFavorite = uri.getQueryParameter("favorite");
                                String couponIsFavorite = uri.getQueryParameter("is_favorite");
                                webCouponFragment.setUrlArg(goCouponUrl);
                                webCouponFragment.setPageArgs(couponId, "0", Integer.valueOf(couponIsFavorite), Integer.valueOf(couponFavorite));
                                getRouter().addFragmentInternal(webCouponFragment, true, true, "WEB_COUPON_SCREEN");
                                break;
                            // Unlike handleUrl, these actions return true at once so the WebView
                            // never tries to load the app-scheme URL.
                            case 7:
                                getRouter().popToScreen("WEB_MENU_SCREEN");
                                return true;
                            case 8:
                                WebPageFragment webInfoFragment = new WebPageFragment();
                                String goInfoUrl = uri.getQueryParameter("url");
                                String infoId = uri.getQueryParameter("id");
                                webInfoFragment.setInfoPage(goInfoUrl, getArguments().getString("WEB_PAGE_URL"));
                                webInfoFragment.setInfoId(Integer.parseInt(infoId));
                                getRouter().addFragmentInternal(webInfoFragment, true, true, "WEB_INFO_SCREEN");
                                break;
                            case 11:
                                getRouter().popToScreen("WEB_MENU_SCREEN");
                                return true;
                            // Saves the profile sent by the page. Each field is read in its own
                            // try block, so a missing or non-numeric value keeps its default of -1
                            // or an empty string. Example: birth_year=1990&birth_month=0&gender=f
                            // gives year 1990 and month 0, so profileComplete stays false.
                            case 12:
                                int year = -1;
                                int month = -1;
                                String gender = "";
                                List<String> idparam = uri.getQueryParameters("favorite_store_ids");
                                try {
                                    // getQueryParameter gives null for an absent key; the
                                    // NullPointerException from isEmpty is caught and the default
                                    // stays.
                                    if (!uri.getQueryParameter("birth_year").isEmpty()) {
                                        year = Integer.valueOf(uri.getQueryParameter("birth_year"));
                                    }
                                } catch (Exception e) {}
                                try {
                                    if (!uri.getQueryParameter("birth_month").isEmpty()) {
                                        month = Integer.valueOf(uri.getQueryParameter("birth_month"));
                                    }
                                } catch (Exception e) {}
                                try {
                                    if (!uri.getQueryParameter("gender").isEmpty()) {
                                        gender = uri.getQueryParameter("gender");
                                    }
                                } catch (Exception e) {}
                                if(!gender.isEmpty() && year > 0 && month > 0) {
                                    profileComplete = true;
                                }
                                // The profile is only sent when at least one favorite_store_ids
                                // value is present; otherwise the action breaks out and reports
                                // the link as handled without saving anything. Example:
                                // favorite_store_ids=3&favorite_store_ids=7 becomes
                                // {"favorite_store_ids":[3,7]}.
                                if (!idparam.isEmpty()) {
                                    for (int i = 0; i < idparam.size(); i++) {
                                        storeIdArray.put(Integer.parseInt(idparam.get(i)));
                                    }
                                    try {
                                        favoriteStoreIds.put("favorite_store_ids", storeIdArray);
                                    } catch (JSONException e) {
                                    }
                                    // Year, month and gender are sent as parsed, defaults
                                    // included, whether or not profileComplete was set.
                                    storeApi.updateProfile(getContext(), year, month, gender, favoriteStoreIds, new FillListener() {
                                        @Override
                                        public void open(ApiResponse apiResponse) {

                                        }

                                        @Override
                                        public void close() {
                                            if(getActivity() == null) return;
                                            if(!isAdded()) return;
                                            TopicsFragment topicsFragment = new TopicsFragment();
                                            if (getRouter().hasScreen("TOPICS_TOP_BASE_SCREEN")) {
                                                topicsFragment = (TopicsFragment) getRouter().findFragment(topicsFragment);
                                                topicsFragment.resetState();
                                            }
                                            loadPoints();
                                        }

                                        @Override
                                        public void invalidate() {

                                        }
                                    });
                                    return true;
                                }
                                break;
                            case 14:
                                getRouter().popToScreen("WEB_MENU_SCREEN");
                                return true;
                            case 15:
                                getRouter().popToScreen("WEB_MENU_SCREEN");
                                return true;
                            case 16:
                                getRouter().popToScreen("WEB_MENU_SCREEN");
                                return true;
                            // Same as in handleUrl, but it also calls popToScreen with an empty
                            // name after starting the other app.
                            case 18:
                                final String urlExternal = uri.getQueryParameter("url");
                                if(urlExternal == null || urlExternal.length() == 0) return false;
                                Uri uriExternal = Uri.parse(urlExternal);
                                Intent intent = new Intent(Intent.ACTION_VIEW, uriExternal);
                                getContext().startActivity(intent);
                                getRouter().popToScreen("");
                                return true;
                            // Returns false when a dialog is already showing, so the WebView
                            // handles the link itself.
                            case 19:
                                if (alertDialog != null && alertDialog.isShowing()) return false;
                                alertDialog = null;
                                alertDialog = new AlertDialog.Builder(getContext())
                                        .setMessage(getString(R.string.err_code_404))
                                        .setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                getRouter().popToScreen("WEB_MENU_SCREEN");
                                            }
                                        })
                                        .show();
                                return true;
                            case 20:
                                getRouter().popToTop();
                                return true;
                            case 21:
                                String appUserId = uri.getQueryParameter("app_user_id");
                                UserSession session = UserSession.getInstance();
                                session.setUserId(appUserId);
                                session.saveUserId(getContext());
                                if(session.getUserId().length() > 0) {
                                    SdkFacade sdkFacade = new SdkFacade();
                                    sdkFacade.initSdk(getContext(), session.getToken());
                                }
                                getRouter().popAll();
                                return true;
                            // Unknown action numbers are not handled here and load in the WebView.
                            default:
                                return false;
                        }
                        // Actions that break out of the switch, such as 3, 5, 8 and a 12 without
                        // store ids, report the link as handled.
                        return true;
                    } else {
                        return false;
                    }
                }
            });

            // getView is null once the view is destroyed. Otherwise the spinner and the offline
            // notice are hidden now that a page is showing.
            View view = getView();
            if (view != null) {
                View progressView = view.findViewById(R.id.progress_view);
                View notConnect = view.findViewById(R.id.not_connect);
                progressView.setVisibility(View.INVISIBLE);
                notConnect.setVisibility(View.INVISIBLE);
            }

            webClientHelper.logEvent(url);
        }
    }

    /**
     * Fetches points with first argument 7 after a profile save or a retry. On success the
     * response is stored, progress dialogs are closed and the earned points are animated unless
     * the error code is 2, which goes back to the menu. A failure shows an error dialog whose
     * button calls this method again, and invalidate shows the update dialog.
     */
    private void loadPoints() {
        kmileManager.fetchFavorites(getContext(), 7, -1,0, new ShadowListener() {
            @Override
            public void extend(LotteryResponse lotteryResponse) {
                if (getActivity() == null) return;
                if (!isAdded()) return;
                kmileManager.setFavorites(lotteryResponse);
                getSharedSession().popTo("PROGRESS");
                getSharedSession().popAll();
                if(lotteryResponse.getErrorCode() != 2) {
                    showKmileAnimation(lotteryResponse.getEarnedPoint());
                } else {
                    getRouter().popToScreen("WEB_MENU_SCREEN");
                }
            }

            @Override
            public void emit(ApiResponse apiResponse) {
                getSharedSession().popTo("PROGRESS");
                getSharedSession().popAll();
                DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadPoints();
                    }
                };
                showErrorDialog(alertDialog, apiResponse, retryListener, true);
            }

            @Override
            public void invalidate() {
                showUpdateDialog(alertDialog);
            }
        });
    }

    /**
     * Same fetch and success path as loadPoints but with first argument 5, used when action 4 has
     * no get_kmile. Failure and invalidate both just close progress dialogs and return to the
     * menu, with no retry.
     */
    private void loadPointsSummary() {
        kmileManager.fetchFavorites(getContext(), 5, -1,0, new ShadowListener() {
            @Override
            public void extend(LotteryResponse lotteryResponse) {
                if(getActivity() == null) return;
                if(!isAdded()) return;
                kmileManager.setFavorites(lotteryResponse);
                getSharedSession().popTo("PROGRESS");
                getSharedSession().popAll();
                if(lotteryResponse.getErrorCode() != 2) {
                    showKmileAnimation(lotteryResponse.getEarnedPoint());
                } else {
                    getRouter().popToScreen("WEB_MENU_SCREEN");
                }
            }

            @Override
            public void emit(ApiResponse apiResponse) {
                if (getActivity() == null) return;
                if (!isAdded()) return;
                getSharedSession().popTo("PROGRESS");
                getSharedSession().popAll();
                getRouter().popToScreen("WEB_MENU_SCREEN");
            }

            @Override
            public void invalidate() {
                if (getActivity() == null) return;
                if (!isAdded()) return;
                getSharedSession().popTo("PROGRESS");
                getSharedSession().popAll();
                getRouter().popToScreen("WEB_MENU_SCREEN");
            }
        });
    }

    /**
     * Returns true only when there was web history to go back through.
     */
    private boolean goBackIfPossible() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /**
     * Finishes and removes the whole task when the current page id passes the bridge's whitelist
     * check; with no page id the result depends on how the bridge treats null.
     */
    private boolean finishTaskIfRequired() {
        boolean shouldFinish = webClientHelper.isWhitelisted(currentUrl);
        if (shouldFinish) {
            getActivity().finishAndRemoveTask();
        }
        return shouldFinish;
    }

    /**
     * Pages that fail the bridge's blacklist check make the app exit through onAppExit.
     */
    private void checkAccess(String url) {
        if (!webClientHelper.isNotBlacklisted(url)) {
            onAppExit();
        }
    }

    /**
     * Resolves the page id to a URL and, when this id is the one tokenStore holds and the
     * arguments carry a non-empty token, appends the token as a last path segment and ends that
     * session, so each token is used once. Example: a resolved "/points" with token "abc" loads
     * "/points/abc".
     */
    private void loadPageById(String pageId) {

        String token = getArguments().getString("WEB_PAGE_TOKEN");

        boolean shouldUseToken = pageId.equals(tokenStore.getAction());

        String url = urlBuilder.lookupName(pageId);

        if (url != null && shouldUseToken && token != null && !token.isEmpty()) {
            url += "/" + token;
            tokenStore.finishSession();
        }

        // Stored before the null check, so back-press handling sees the id even when no URL was
        // found and nothing loads.
        currentUrl = pageId;

        if (url == null) return;

        webView.loadUrl(url);
        // The access check runs after the load has started, so a blocked page can begin loading
        // before the app exits.
        checkAccess(pageId);
    }

    private void setupHeader(View view) {
        setTabClickListeners(view, this);
    }

    /**
     * Plays the point animation for a positive gain and otherwise returns to the menu. The timer
     * is posted on the main looper before the dialog is queued, so after 2000 ms the "ANIME" entry
     * is dismissed and the menu screen restored, however long the dialog took to show.
     */
    private void showKmileAnimation(int getKmile){
        if(getActivity() == null) return;
        if(!isAdded()) return;
        if (getKmile > 0) {
            PointGetAnimationDialog dialog = PointGetAnimationDialog.newInstance();
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                public void run() {
                    if(getActivity() == null) return;
                    if(!isAdded()) return;
                    getSharedSession().popTo("ANIME");
                    getRouter().popToScreen("WEB_MENU_SCREEN");
                }
            }, 2000);
            dialog.setPoints(getKmile);
            getSharedSession().enqueue(dialog).pushPending("ANIME");
        } else {
            getRouter().popToScreen("WEB_MENU_SCREEN");
        }
    }

    /**
     * Starts the spinner animation inside the progress view, which stays visible until handleUrl
     * hides it.
     */
    private void startProgressAnimation(View view) {
        View content = view.findViewById(R.id.progress_view);
        View progress = content.findViewById(R.id.progress);
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.progress_animation);
        progress.startAnimation(animation);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 1 and 2 are handled alike: a successful result switches the menu mode to
        // 0.
        if ((requestCode == 1) || (requestCode == 2)) {
            if (resultCode == Activity.RESULT_OK) {
                setMenuMode(0);
            }
        }
    }

    /**
     * prevScreenid is always -1 here; a result of 14 from MenuRouter means the exit dialog must be
     * shown.
     */
    @Override
    protected void onMenuItemSelected(int itemId) {
        int prevScreenid = -1;
        int result = MenuRouter.navigate(getContext(), this, itemId, prevScreenid);
        if (result == 14) {
            showExitDialog(alertDialog);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.content_menu_webview_fragment, container, false);
    }

    /**
     * Pauses the router's queue and the web view together, and records the pause for onResume.
     */
    @Override
    public void onPause() {
        super.onPause();

        getRouter().pauseQueue();
        webView.onPause();

        paused = true;
    }

    /**
     * The bridge is set up again on every resume. After a real pause on tab 1, and once the view
     * exists, a passcode screen is pushed that carries the page now shown, so the user can come
     * back to it after the passcode.
     */
    @Override
    public void onResume() {
        super.onResume();

        webClientHelper.init(getActivity());
        getRouter().resumeQueue();
        webView.onResume();

        if(paused && selectedTab ==1){
            if(!viewReady){
                return;
            }

            PasscodeErrorFragment2 passcodeErrorFragment = new PasscodeErrorFragment2();
            passcodeErrorFragment.selectedTab = selectedTab;

            Bundle bundle = new Bundle();
            bundle.putBoolean("passcodeback", true);
            bundle.putString("WEB_PAGE_URL", webView.getUrl());

            // setArguments throws IllegalStateException once the fragment's state is saved; the
            // passcode screen is then pushed without these arguments.
            try {
                passcodeErrorFragment.setArguments(bundle);
            } catch (IllegalStateException e) {
            }

            getRouter().addFragmentInternal(passcodeErrorFragment, true, false, "PASSCODE_RESUME_SCREEN");
            getSharedSession().popAll();
        }
    }

    /**
     * Fills the map that setupWebView sends with a WEB_PAGE_URL load. The Cookie value comes from
     * the analytics logger, so onViewCreated restores that cookie before calling this.
     * Authorization is added only when the hashed key is non-empty.
     */
    protected void addRequestHeaders(Map<String, String> headers) {

        UserSession session = UserSession.getInstance();
        String deviceId = session.getUuid(getContext());
        String cookie = AnalyticsLogger.getInstance().getCookie();
        headers.put("Cookie", cookie);
        headers.put("X-Pridatia-Device", "2");
        headers.put("X-Pridatia-Version", "1.1");
        headers.put("X-Pridatia-Lang", "ja");
        headers.put("X-Pridatia-DeviceId", deviceId);
        headers.put("X-Pridatia-Key", "YOUR_API_KEY");
        String hashedDeviceId = session.getHashedKey();
        if(hashedDeviceId.length() > 0){
            headers.put("Authorization", "Bearer " + hashedDeviceId);
        }
    }

    /**
     * Replaces all arguments with just WEB_PAGE_URL, so a page id set earlier is dropped and the
     * URL is loaded by setupWebView. Once the fragment's state is saved setArguments throws, the
     * exception is swallowed and the old arguments stay.
     */
    public void openPageByUrl(String url) {
        Bundle bundle = new Bundle();
        bundle.putString("WEB_PAGE_URL", url);
        try {
            setArguments(bundle);
        } catch (IllegalStateException e) {
        }
    }

    /**
     * Called by the bridge for every finished load; failed loads show the not-found dialog and
     * never reach handleUrl.
     */
    @Override
    public void onPageFinished(WebView view, String url, boolean isError) {
        if (isError) {
            showNotFoundDialog(alertDialog, webView);
        } else {
            handleUrl(url);
        }
    }

    /**
     * Setup order matters: the bridge, holders and headers must exist before setupWebView loads
     * the first page, and the cookie is restored before the headers read it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        viewReady = true;

        setNavigating(false);

        headerView = view.findViewById(R.id.header);
        webView = view.findViewById(R.id.content_web);
        webView.getSettings().setSavePassword(false);
        webView.setWebChromeClient(new WebChromeClient());

        applyForceDark(getContext(), webView);

        webClientHelper = new WebViewBridge(getActivity(), webView);

        urlBuilder = new LookupHolder();
        tokenStore = new AnalyticsHolder();
        couponStore = new StoreHolder();

        storeApi = AppState.getInstance();
        kmileManager = FavoriteManager.getInstance();
        clickTracker = new ClickHandler();

        bindHeader(headerView);

        // The resolved URL, not the raw id, is the key for the logger's cookie. If none is set for
        // it, the stored cookie is loaded and attached when non-empty.
        String pageId = urlBuilder.lookupName(getArguments().getString("WEB_PAGE_ID"));
        if (!AnalyticsLogger.getInstance().hasCookie(pageId)) {
            String idx = AnalyticsLogger.getInstance().loadCookie(getContext());
            if (!idx.isEmpty())
                AnalyticsLogger.getInstance().setCookie(pageId, idx);
        }

        headers = new HashMap<String, String>();

        addRequestHeaders(headers);

        // Menu mode 1 uses the normal background and any other mode the user-mode background.
        View contentView = getActivity().findViewById(R.id.container);
        int mode = getMenuMode();
        int resource = (mode == 1)
                ?R.color.background_color
                :R.color.user_mode_background;

        contentView.setBackgroundResource(resource);

        setupWebView();

        startProgressAnimation(view);

        setupHeader(view);
    }

    /**
     * Push handling is never taken over by this screen.
     */
    @Override
    public boolean handlePush(SettingsManager settingsManager) {
        return false;
    }

    /**
     * Releases the bridge, saves the analytics cookies so onViewCreated can restore them later,
     * and clears the flag.
     */
    @Override
    public void onActivityStateSaved(Bundle savedInstanceState) {
        webClientHelper.release();
        AnalyticsLogger.getInstance().saveCookies(getContext());
        new FlagHolder().reset();
    }

    @Override
    public void onClick(View view) {

        // Footer taps are ignored while navigation is under way, so one tap cannot start two
        // screen changes.
        if(isNavigating()) return;

        super.onFooterClick(view, clickTracker, alertDialog);
    }

    /**
     * Short-circuit order: the base class gets first chance, then web history, and only when both
     * decline can the task be finished.
     */
    @Override
    public boolean handleBackPress() {
        return super.handleBackPress()
                || goBackIfPossible()
                || finishTaskIfRequired();
    }

    @Override
    public void onActivityStarted(Bundle savedInstanceState) {

        // Clears the flag at start when it was left enabled.
        FlagHolder flagHolder = new FlagHolder();

        if (flagHolder.isEnabled()) {
            flagHolder.reset();
        }
    }

    @Override
    public void onPageStarted(WebView view, String url) {
        if (url == null) return;

        if (url.equals("")) return;
    }
}
