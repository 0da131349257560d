/*
 * Shows one information web page in a WebView and routes the app links it contains. The page URL,
 * Referer and info id live in the fragment's arguments. They are set before the view exists and
 * are read later by setUpWebView, addRequestHeaders and onPageFinished. onViewCreated builds the
 * WebView and its WebViewBridge, fills the headers and loads the page while it is hidden. The
 * bridge reports page starts and finishes back here, as well as the activity's start and state
 * saving, and a finished app link goes to openAppUrl, which pushes a new screen or pops the stack.
 */
package app.web;

import android.annotation.SuppressLint;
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
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import analytics.AnalyticsLogger;
import app.event.EventHub;
import app.list.MenuRouter;
import app.managers.SettingsManager;
import app.managers.TopicManager;
import app.managers.UserSession;
import app.network.UrlHostChecker;
import app.web.helpers.FlagHolder;
import app.web.helpers.WebViewBridge;
import callback.ViewCallback;
import jp.co.kintetsudept.app.kintetsudept.R;
import jp.pridatia.app.Core.Views.ExtendFrameWebView;
import jp.pridatia.app.Core.Views.ExtendWebView;

/**
 * The info page (tag WEB_INFO_SCREEN): an information's web page, opened from the notice list,
 * the push dialogs and the app links of the other web pages. It works as the topic page does,
 * without the like: the page is loaded with the Referer it was given, links in the app's scheme
 * open the app's screens, and the information shown is marked read once its page has loaded.
 */
public class WebPageFragment extends SlidingMenuFragment implements View.OnClickListener, EventHub.PageEventListener, ViewCallback {

    private ExtendFrameWebView extendFrameWebView;
    private ExtendWebView webView;
    private WebViewBridge webViewHelper;
    private Map<String, String> requestHeaders;
    /**
     * Handed to the exit and not-found dialog helpers, and set by the 404 dialog in openAppUrl,
     * which checks it so that a second dialog is not stacked on top of one already showing.
     */
    public AlertDialog alertDialog;

    /**
     * Creates and attaches an empty arguments Bundle on first use, so the setters work on a fresh
     * fragment and every reader sees the same Bundle.
     */
    private Bundle args() {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        return args;
    }

    /** The page to show and the Referer to send with it. */
    public void setInfoPage(String url, String referer) {
        // Stored here and read only when the view is built, so this must be called before the view
        // is created; addRequestHeaders takes the Referer from it.
        args().putString("WEB_PAGE_URL", url);
        args().putString("WEB_PAGE_REFERER", referer);
    }

    /** The information the page shows; it is marked read when the page has loaded. */
    public void setInfoId(int id) {
        // Without this key, onPageFinished marks nothing as read.
        args().putInt("WEB_PAGE_INFO_ID", id);
    }

    @Override
    protected void onMenuItemSelected(int position) {
        // Only a navigate result of 14 brings up the exit dialog here; any other result is left to
        // MenuRouter.
        if (MenuRouter.navigate(getContext(), this, position, -1) == 14) {
            showExitDialog(alertDialog);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.content_info_webview_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        extendFrameWebView = view.findViewById(R.id.content_web);
        extendFrameWebView.initWebView(getActivity());
        webView = extendFrameWebView.getExWebView();
        applyForceDark(getContext(), webView);
        // The bridge must exist before setUpWebView runs, because that method registers this
        // fragment on it and takes its WebViewClient.
        webViewHelper = new WebViewBridge(getActivity(), webView);

        requestHeaders = new HashMap<>();
        // The headers are filled before setUpWebView loads the page, because loadUrl uses this
        // map.
        addRequestHeaders(requestHeaders);

        getActivity().findViewById(R.id.container).setBackgroundResource(
                getMenuMode() == 1 ? R.color.background_color : R.color.user_mode_background);

        setUpWebView();

        view.findViewById(R.id.progress_view).findViewById(R.id.progress)
                .startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.progress_animation));
        view.findViewById(R.id.back).setOnClickListener(this);
        view.findViewById(R.id.textReturn).setOnClickListener(this);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setUpWebView() {
        // Clearing the cache and turning caching off makes every opening fetch the page again from
        // the network.
        webView.clearCache(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setSaveFormData(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }
        webViewHelper.addListener(this);
        // The contains check appends the app's marker at most once, even when the settings already
        // carry it.
        if (!webView.getSettings().getUserAgentString().contains(" PridatiaApp")) {
            webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + " PridatiaApp");
        }
        webViewHelper.setHandler(this);
        // The bridge's client is set before loadUrl, so the start and finish of the first load
        // already reach this fragment.
        webView.setWebViewClient(webViewHelper.getManager());
        // The app's headers (cookie, device id, key, bearer) go to the app's own host only
        String pageUrl = args().getString("WEB_PAGE_URL");
        // A page on another host gets an empty map, which also leaves out the Referer.
        webView.loadUrl(pageUrl, UrlHostChecker.isSameHost(getString(R.string.app_url), pageUrl) ? requestHeaders : new HashMap<String, String>());
        // The page stays invisible until onPageFinished shows it after a successful load; a failed
        // load leaves it hidden.
        extendFrameWebView.setVisibility(View.INVISIBLE);
    }

    /**
     * A subclass may override this to change the header set. Authorization is added only when the
     * hashed key is non-empty.
     */
    protected void addRequestHeaders(Map<String, String> map) {
        UserSession user = UserSession.getInstance();
        map.put("Cookie", AnalyticsLogger.getInstance().getCookie());
        map.put("X-Pridatia-Device", String.valueOf(2));
        map.put("X-Pridatia-Version", "1.1");
        map.put("X-Pridatia-Lang", "ja");
        map.put("X-Pridatia-DeviceId", user.getUuid(getContext()));
        map.put("X-Pridatia-Key", "YOUR_API_KEY");
        if (user.getHashedKey().length() > 0) {
            map.put("Authorization", "Bearer " + user.getHashedKey());
        }
        // If no Referer was given, a null value is stored under Referer, which HashMap allows.
        map.put("Referer", args().getString("WEB_PAGE_REFERER"));
    }

    /** A new page is loading: the loading mark shows until it has finished. */
    @Override
    public void onPageStarted(WebView view, String url) {
        View root = getView();
        // App-scheme URLs load no page, so they show no loading mark; onPageFinished routes them
        // instead.
        if (root != null && url != null && !url.startsWith("pridatia-app")) {
            root.findViewById(R.id.progress_view).setVisibility(View.VISIBLE);
        }
    }

    /**
     * A link in the app's scheme (EventHub hands it on as a finished load) opens its screen. A
     * failed page shows the not-found dialog; a loaded one is shown and its information marked read.
     */
    @Override
    public void onPageFinished(WebView view, String url, boolean error) {
        // A load can finish after the fragment is detached; in that case nothing is touched.
        if (getActivity() == null || !isAdded()) return;
        if (url != null && url.startsWith("pridatia-app")) {
            openAppUrl(Uri.parse(url));
            return;
        }
        if (error) {
            // On error the page stays invisible and the loading mark is left as it was.
            showNotFoundDialog(alertDialog, webView);
            return;
        }
        extendFrameWebView.setVisibility(View.VISIBLE);
        View root = getView();
        if (root != null) {
            root.findViewById(R.id.progress_view).setVisibility(View.INVISIBLE);
            root.findViewById(R.id.not_connect).setVisibility(View.INVISIBLE);
        }
        // This needs both the id key and a non-null topic list. It runs on every successful finish
        // of this WebView, not only the first one.
        if (args().containsKey("WEB_PAGE_INFO_ID") && TopicManager.getInstance().getTopics() != null) {
            TopicManager.getInstance().getTopics().markReadById(args().getInt("WEB_PAGE_INFO_ID"));
        }
        webViewHelper.logEvent(url);
    }

    /** The app-scheme actions of the topic page: 3 topic, 5 coupon, 8 info, 18 browser, 19 not found, 20 top. */
    private void openAppUrl(Uri uri) {
        // This page's own URL becomes the Referer of whatever screen the link opens.
        String referer = args().getString("WEB_PAGE_URL");
        // A link without an action does nothing. A non-numeric action, or a missing or non-numeric
        // value that a case parses, makes Integer.parseInt throw NumberFormatException.
        if (uri.getQueryParameter("action") == null) return;
        switch (Integer.parseInt(uri.getQueryParameter("action"))) {
            case 3:
                TopicWebViewFragment topic = new TopicWebViewFragment();
                topic.setPageUrlAndReferer(uri.getQueryParameter("url"), referer);
                topic.setTopicState(Integer.parseInt(uri.getQueryParameter("id")),
                        Integer.parseInt(uri.getQueryParameter("is_favorite")),
                        Integer.parseInt(uri.getQueryParameter("favorite")));
                getRouter().addFragmentInternal(topic, true, true, "WEB_TOPICS_SCREEN");
                break;
            case 5:
                CouponWebFragment coupon = new CouponWebFragment();
                coupon.setUrlAndReferer(uri.getQueryParameter("url"), referer);
                // The coupon id is passed on as the raw string, with "0" beside it; only the two
                // favorite values are parsed.
                coupon.setPageArgs(uri.getQueryParameter("id"), "0",
                        Integer.parseInt(uri.getQueryParameter("is_favorite")),
                        Integer.parseInt(uri.getQueryParameter("favorite")));
                getRouter().addFragmentInternal(coupon, true, true, "WEB_COUPON_SCREEN");
                break;
            case 8:
                // For example, for action=8&id=12&url=U this pushes another info page for U, with
                // this page's URL as its Referer and info id 12, so that page's load marks
                // information 12 as read.
                WebPageFragment info = new WebPageFragment();
                info.setInfoPage(uri.getQueryParameter("url"), referer);
                info.setInfoId(Integer.parseInt(uri.getQueryParameter("id")));
                getRouter().addFragmentInternal(info, true, true, "WEB_INFO_SCREEN");
                break;
            case 18:
                String path = uri.getQueryParameter("url");
                // An empty or missing url opens nothing; otherwise ACTION_VIEW hands the url to
                // whichever app on the device handles it.
                if (path != null && path.length() > 0) {
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(path)));
                }
                break;
            case 19:
                // If a 404 dialog is already showing it is kept, so repeated links show only one
                // dialog.
                if (alertDialog != null && alertDialog.isShowing()) break;
                alertDialog = new AlertDialog.Builder(getContext()).setMessage(getString(R.string.err_code_404))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getRouter().popToScreen("WEB_INFO_SCREEN");
                            }
                        }).show();
                break;
            case 20:
                getRouter().popToTop();
                break;
            default:
                // Any action number not listed above, such as 4, pops back to WEB_INFO_SCREEN.
                getRouter().popToScreen("WEB_INFO_SCREEN");
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (getActivity() == null || !isAdded()) return;
        if (v.getId() == R.id.back || v.getId() == R.id.textReturn) {
            getRouter().popToScreen("WEB_INFO_SCREEN");
        }
    }

    @Override
    public boolean handleBackPress() {
        // The superclass gets the first chance at the press, then one step back in the WebView's
        // history is taken; false leaves the press to the caller.
        if (super.handleBackPress()) return true;
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public boolean handlePush(SettingsManager settings) {
        // Always returns false, so a push payload is never consumed on this screen.
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
        getRouter().pauseQueue();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The bridge is initialised again with the current activity on every resume, before the
        // WebView resumes.
        webViewHelper.init(getActivity());
        webView.onResume();
        getRouter().resumeQueue();
    }

    @Override
    public void onActivityStarted(Bundle data) {
        if (getActivity() == null || !isAdded()) return;
        // A fresh FlagHolder is reset only when it reports that it is enabled.
        FlagHolder holder = new FlagHolder();
        if (holder.isEnabled()) holder.reset();
    }

    @Override
    public void onActivityStateSaved(Bundle data) {
        if (getActivity() == null || !isAdded()) return;
        // Runs for message 6: the bridge is released, the logger's cookies are saved through this
        // context, and a fresh FlagHolder is reset without any check.
        webViewHelper.release();
        AnalyticsLogger.getInstance().saveCookies(getContext());
        new FlagHolder().reset();
    }
}
