/*
 * Shows a web page chosen by fragment arguments and turns links in the app's custom scheme into
 * native actions. onViewCreated builds helpers and request headers, then initWebView starts the
 * load by page id or URL. When loading finishes, handleUrl either acts on a custom-scheme URL or
 * reveals the page and installs a client that sends later custom-scheme clicks to handleAppUrl.
 * handleAppUrl submits profile and favourite-store parameters; success runs fetchFirstStatus, then
 * fetchPointsStatus, then the points animation, and ends on the topics screen. errorDialog is
 * shared by every step that shows an error.
 */
package app.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessaging;

import callback.ViewCallback;

import app.card.LotteryResponse;

import app.dialog.PointGetAnimationDialog;

import app.web.helpers.AnalyticsHolder;
import app.web.helpers.FlagHolder;
import app.web.helpers.LookupHolder;
import app.web.helpers.PageClient;
import app.web.helpers.SdkFacade;
import app.web.helpers.StoreHolder;
import app.web.helpers.WebViewBridge;

import jp.co.kintetsudept.app.kintetsudept.R;
import jp.pridatia.app.Core.Views.ExtendWebView;

import com.google.android.gms.tasks.Task;

import app.list.TopicsFragment;

import app.listener.PathListener;
import app.listener.ShadowListener;

import app.managers.UserSession;
import app.managers.AppState;
import app.managers.FavoriteManager;
import app.managers.SettingsManager;

import app.coupon.model.ApiResponse;

import analytics.AnalyticsLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.event.EventHub.PageEventListener;

import java.util.List;

public class SubWebViewFragment extends SlidingMenuFragment implements
        View.OnClickListener, PageEventListener, ViewCallback {

    private ExtendWebView webView;
    private FavoriteManager dataManager;
    private WebViewBridge webHelper;
    private StoreHolder analyticsHelper;
    private LookupHolder urlResolver;
    private AnalyticsHolder pageTokenStore;
    private AppState requestManager;
    private String currentPageId;
    private boolean hasUserProfile = false;
    /**
     * Single dialog slot shared by the 404 path in handleUrl and by the error and update dialogs
     * raised from the fetch and profile callbacks; handleUrl checks whether it is showing before
     * building another.
     */
    public AlertDialog errorDialog;
    /**
     * Points collected across the two favourites requests: fetchFirstStatus assigns the first
     * response's points and fetchPointsStatus adds the second, so 30 then 20 gives 50 for the
     * animation. It is reset to 0 only in onViewCreated.
     */
    private int pendingPoints;
    /**
     * Filled once in onViewCreated and sent only with the direct URL load in initWebView; loads by
     * page id in loadWebPage go without these headers.
     */
    private java.util.Map<String, String> requestHeaders;

    /**
     * Needs webHelper, urlResolver, pageTokenStore and requestHeaders already created, so it runs
     * at the end of onViewCreated. It turns off caching and password and form saving, and hooks
     * the bridge in as page listener and web client. It then loads by WEB_PAGE_ID if present, else
     * by WEB_PAGE_URL; with neither key nothing is loaded.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        webView.clearCache(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setSaveFormData(false);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            webView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
        webHelper.addListener(this);
        webView.setWebViewClient(webHelper.getManager());
        String str = webView.getSettings().getUserAgentString();
        // The contains check keeps the marker from being appended a second time when the user
        // agent already carries it.
        if(!str.contains(" PridatiaApp")){
            webView.getSettings().setUserAgentString(str + " PridatiaApp");
        }

        // Remote debugging is on only when the installed app carries the debuggable flag.
        WebView.setWebContentsDebuggingEnabled((getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        webHelper.setHandler(this);

        if (getArguments().containsKey("WEB_PAGE_ID")) {
            String id = getArguments().getString("WEB_PAGE_ID");
            loadWebPage(id);
        }
        else if (getArguments().containsKey("WEB_PAGE_URL")) {
            String url =  getArguments().getString("WEB_PAGE_URL");
            webView.loadUrl(url, requestHeaders);
        }
        // The view stays hidden until handleUrl reveals it after an ordinary page finishes, so
        // custom-scheme redirects and failed loads are never shown as pages.
        webView.setVisibility(View.INVISIBLE);
    }

    /**
     * Successful loads always go to handleUrl. Failed loads show the not-found dialog, except that
     * a fragment opened through openUpdatePage still treats a failed custom-scheme URL as an app
     * action.
     */
    @Override
    public void onPageFinished(WebView view, final String url, boolean isError) {
        if(isError) {
            Bundle args = getArguments();
            if (args.containsKey("WEB_PAGE_UPPDATE")) {
                Uri uri = Uri.parse(url);
                if(uri.getScheme().equals("pridatia-app")){
                    handleUrl(url);
                }
                else {
                    showNotFoundDialog(errorDialog, webView);
                }
            } else {
                showNotFoundDialog(errorDialog, webView);
            }
        }
        else{
            handleUrl(url);
        }
    }

    /**
     * For the custom scheme, it hides the page and acts on the numeric action parameter: 18 opens
     * the url parameter in an external viewer, 19 shows a 404 dialog, and any other value does
     * nothing here. For any other scheme, it reveals the page, swaps in a client that routes later
     * custom-scheme navigations to handleAppUrl, hides the progress and offline views, and logs
     * the URL through the bridge.
     */
    private void handleUrl(String url){
        Uri uri = Uri.parse(url);
        if(uri.getScheme().equals("pridatia-app")){
            // Stops when detached, because the actions below need an attached activity for
            // getContext and dialogs.
            if(!(getActivity() != null && isAdded())) {
                return;
            }
            webView.setVisibility(View.INVISIBLE);
            // A custom-scheme URL without an action leaves the page hidden and does nothing more.
            if(uri.getQueryParameter("action") == null) {
                return;
            }
            int act = Integer.parseInt(uri.getQueryParameter("action"));
            switch(act) {
                case 18://URL表示
                    String nurl = uri.getQueryParameter("url");
                    if(nurl == null || nurl.length() == 0) {
                        return;
                    }
                    Uri nuri = Uri.parse(nurl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, nuri);
                    getContext().startActivity(intent);
                    break;
                case 19://404
                    // Avoids stacking a second dialog while one is on screen; otherwise the old
                    // reference is replaced by the new 404 dialog.
                    if(errorDialog != null && errorDialog.isShowing()) {
                      break;
                    }
                    errorDialog = null;
                    errorDialog =  new AlertDialog.Builder(getContext())
                            .setMessage(getString(R.string.err_code_404))
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                // The listener is empty; pressing OK just closes the dialog, which
                                // AlertDialog does on any button press.
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                    break;
            }
        }
        else {
            webView.setVisibility(View.VISIBLE);
            View container = getView();
            // Built from the bridge's client and installed only once an ordinary page has loaded.
            // Custom-scheme navigations return true, so the web view does not load them, only
            // while the fragment is attached and after handleAppUrl has run. All other URLs return
            // false and load normally.
            webView.setWebViewClient(new PageClient(webHelper.getManager()) {
                  @Override
                  public boolean shouldOverrideUrlLoading(WebView view, String url) {
                         Uri uri = Uri.parse(url);
                         if(uri.getScheme().equals("pridatia-app")){
                             if(getActivity() != null && isAdded()){
                               handleAppUrl(url);
                               return true;
                             }
                         } else {
                             return false;
                         }
                         return false;
                  }
            });
            // getView can be null once the view is gone, so the indicators are hidden only when it
            // exists.
            if(container != null) {
                View progress = container.findViewById(R.id.progress_view);
                View notConnect = container.findViewById(R.id.not_connect);
                progress.setVisibility(View.INVISIBLE);
                notConnect.setVisibility(View.INVISIBLE);
            }
            webHelper.logEvent(url);
        }
    }
    /**
     * Entry point after a successful profile update; requests favourites with arguments 1, -1, 0.
     * On error it empties the shared session queue and shows an error dialog whose button repeats
     * this same fetch. On success it stores the response before branching.
     */
    final void fetchFirstStatus() {
        dataManager.fetchFavorites(getContext(), 1,
                -1, 0,
                new ShadowListener() {
                    @Override
                    public void invalidate() {
                        showUpdateDialog(errorDialog);
                    }
                    @Override
                    public void emit(ApiResponse result) {
                        // Empties the shared session queue, first down to the PROGRESS entry and
                        // then completely, before the dialog is shown.
                        getSharedSession().popTo("PROGRESS");
                        getSharedSession().popAll();
                        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                fetchFirstStatus();
                            }
                        };
                        showErrorDialog(errorDialog, result, listener, true);
                    }
                    @Override
                    public void extend(LotteryResponse response) {
                        // A response arriving after the fragment detached is dropped, because the
                        // steps below use the router.
                        if(!(getActivity() != null && isAdded())) {
                          return;
                        }
                        dataManager.setFavorites(response);
                        getSharedSession().popTo("PROGRESS");
                        getSharedSession().popAll();
                        // Any code other than 0x02 records the earned points and continues to the
                        // second request. Code 0x02 skips the points step and opens the topics
                        // screen directly.
                        if (response.getErrorCode() != 0x02) {
                            pendingPoints = response.getEarnedPoint();
                            fetchPointsStatus();
                        } else {
                            final TopicsFragment topics = new TopicsFragment();
                            getRouter().addFragmentInternal(topics, true, false, "TOPICS_TOP_BASE_SCREEN");
                        }
                    }
                });

    }

    /**
     * Second favourites request, with arguments 7, -1, 0. Its error dialog retries only this step,
     * so points already assigned by fetchFirstStatus are kept.
     */
    private void fetchPointsStatus() {
        dataManager.fetchFavorites(getContext(), 7, -1, 0,
                new ShadowListener() {
                    @Override
                    public void invalidate() {
                        showUpdateDialog(errorDialog);
                    }
                    @Override
                    public void emit(ApiResponse result) {
                        getSharedSession().popTo("PROGRESS");
                        getSharedSession().popAll();

                        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                fetchPointsStatus();
                            }
                        };
                        showErrorDialog(errorDialog, result, listener, true);
                    }
                    @Override
                    public void extend(LotteryResponse response) {
                        dataManager.setFavorites(response);
                        getSharedSession().popTo("PROGRESS");
                        getSharedSession().popAll();
                        if (response.getErrorCode() != 0x02) {
                            // Points are added only when the code is not 0x02. Either way the
                            // running total goes to showPointsAnimation, so a first 30 followed by
                            // a 0x02 response still animates 30.
                            pendingPoints += response.getEarnedPoint();
                        }
                        showPointsAnimation(pendingPoints);
                    }
                });
    }

    /**
     * Leaves through onAppExit when the bridge rejects the page id. loadWebPage calls this after
     * loadUrl, so the load has already started.
     */
    private void checkPageAccess(String name){
        if(!webHelper.isNotBlacklisted(name)) {
            onAppExit();
        }
    }

    /**
     * Continues handleAppUrl once the messaging token request completes. A failed task ends the
     * flow with no dialog. Otherwise the token, or the literal fallback when the result is null,
     * is cached in AppState so later links skip the token fetch. The ResultCallback carries
     * targetUrl so its error dialog can retry the same link.
     */
    private void submitProfileResult(final int birthYear, final int birthMonth, final String gender, final JSONObject accountInfo, final String targetUrl, Task result) {
        if (!result.isSuccessful()) {
            return;
        }
        String token = result.getResult() == null ? "empty" : (String) result.getResult();
        requestManager.token = token;
        requestManager.updateProfile(getContext(), birthYear, birthMonth, gender, accountInfo, token, new ResultCallback(this, targetUrl));
    }

    /**
     * Resolves the page id to a URL through urlResolver and remembers the id in currentPageId. An
     * unresolved id returns without loading or checking access.
     */
    private void loadWebPage(String id) {
        String token = getArguments().getString("WEB_PAGE_TOKEN");
        boolean same = id.equals(pageTokenStore.getAction());
        String url = urlResolver.lookupName(id);
        // Appends the token only when this id is the action pageTokenStore is waiting for and
        // WEB_PAGE_TOKEN is non-empty. For example, resolved URL U and token t give U/t.
        // finishSession then ends that wait, so the next load of the id gets no token.
        if(url != null && same && token != null && !token.isEmpty()) {
            url += "/" + token;
            pageTokenStore.finishSession();
        }
        currentPageId = id;
        if(url == null) {
            return;
        }
        webView.loadUrl(url);
        checkPageAccess(id);
    }

    private void initViews(View v) {

    }

    /**
     * A positive total queues the animation dialog under ANIME and shows the topics screen 2000 ms
     * later. Zero or negative points open the topics screen at once. Detached fragments do
     * neither.
     */
    private void showPointsAnimation(final int points) {
        if(!(getActivity() != null && isAdded())) {
            return;
        }
        if (points > 0) {
            final PointGetAnimationDialog animation = PointGetAnimationDialog.newInstance();
            Handler handler = new Handler(Looper.getMainLooper());
            // Runs on the main thread after the animation has had 2000 ms on screen; it pops the
            // queue to ANIME before adding the topics screen.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getSharedSession().popTo("ANIME");
                    final TopicsFragment topics = new TopicsFragment();
                    getRouter().addFragmentInternal(topics, true, false, "TOPICS_TOP_BASE_SCREEN");
                }
            }, 2000);
            animation.setPoints(points);
            getSharedSession()
                    .enqueue(animation)
                    .pushPending("ANIME");
        } else {
            final TopicsFragment topics = new TopicsFragment();
            getRouter().addFragmentInternal(topics, true, false, "TOPICS_TOP_BASE_SCREEN");
        }
    }

    // Returns true only when the url carried no favourite store ids.
    final boolean handleAppUrl(String url) {
        // Handles a custom-scheme link clicked in the page or replayed by RetryClickListener.
        // Action 18 opens the url parameter externally. Any other action reads birth_year,
        // birth_month, gender and the repeated favorite_store_ids, then sends the profile only
        // when at least one store id is present. Other schemes, a detached fragment or a missing
        // action fall through and return false.
        JSONObject accountInfo = new JSONObject();
        JSONArray storesData = new JSONArray();
        boolean removeRequest = false;
        Uri uri = Uri.parse(url);
        if(uri.getScheme().equals("pridatia-app")){
            if(getActivity() != null && isAdded() && uri.getScheme().equals("pridatia-app") && uri.getQueryParameter("action") != null) {
                int act = Integer.parseInt(uri.getQueryParameter("action"));
                switch(act) {
                    case 18://URL表示
                        String nurl = uri.getQueryParameter("url");
                        if(nurl == null || nurl.length() == 0) {
                            return false;
                        }
                        Uri nuri = Uri.parse(nurl);
                        Intent intent = new Intent(Intent.ACTION_VIEW, nuri);
                        getContext().startActivity(intent);
                        break;
                    default:
                        com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken();
                        // getQueryParameters collects every repeated favorite_store_ids value in
                        // order, so ids=3&ids=5 yields [3, 5].
                        final List<String> storeIds = uri.getQueryParameters("favorite_store_ids");
                        int year = -1;
                        int month = -1;
                        String gender = "";
                        try {
                            // Each field is parsed in its own try, so a missing (null) or
                            // non-numeric value leaves only that field at its default of -1 or an
                            // empty string.
                            if(!uri.getQueryParameter("birth_year").isEmpty()) {
                              year = Integer.valueOf(uri.getQueryParameter("birth_year"));
                            }
                        }
                        catch (Exception e){
                        }
                        try {
                            if(!uri.getQueryParameter("birth_month").isEmpty()) {
                              month = Integer.valueOf(uri.getQueryParameter("birth_month"));
                            }
                        }
                        catch (Exception e){
                        }
                        try {
                            if(!uri.getQueryParameter("gender").isEmpty()) {
                               gender = uri.getQueryParameter("gender");
                            }
                        }
                        catch (Exception e){
                        }

                        try {
                          // Set only when all three fields were supplied; any -1 or empty field
                          // leaves the flag as it was.
                          if(!gender.isEmpty() && year > 0 && month > 0) {
                             hasUserProfile = true;
                          }
                        }
                        catch (Exception e){
                        }

                        if(!storeIds.isEmpty()) {
                            for (int i = 0; i < storeIds.size(); ++i) {
                                // A non-numeric store id makes parseInt throw out of this method
                                // before any request is sent.
                                storesData.put(Integer.parseInt(storeIds.get(i)));
                            }
                            try {
                                accountInfo.put("favorite_store_ids", storesData);
                            } catch (JSONException e) {
                            }

                            // Fetched here so the success callback below can write the returned
                            // user id into the same singleton.
                            final UserSession session = UserSession.getInstance();
                            String token = requestManager.token;
                            // A cached token means an earlier submitProfileResult already ran, so
                            // the update is sent at once. This callback repeats ResultCallback's
                            // success path but does nothing on error or invalidate, so no retry
                            // dialog appears.
                            if (token.length() > 0) {
                                final int finalYear = year;
                                final int finalMonth = month;
                                final String finalGender = gender;
                                final JSONObject finalAccountInfo = accountInfo;
                                requestManager.updateProfile(getContext(), finalYear, finalMonth, finalGender, finalAccountInfo, token, new PathListener() {
                                    @Override
                                    public void prepare(ApiResponse result) {
                                    }

                                    @Override
                                    public void invalidate() {
                                    }

                                    @Override
                                    public void query(app.coupon.model.UserSession userSession) {
                                        session.setUserId(userSession.getAppUserId());
                                        session.saveUserId(getContext());
                                        if (session.getUserId().length() > 0) {
                                            new SdkFacade().initSdk(getContext(), session.getToken());
                                        }
                                        fetchFirstStatus();
                                    }
                                });
                            }
                            else {
                                // With no cached token, the messaging token is requested first.
                                // submitProfileResult continues on completion and receives url so
                                // its error dialog can retry this same link.
                                final int finalYear = year;
                                final int finalMonth = month;
                                final String finalGender = gender;
                                final JSONObject finalAccountInfo1 = accountInfo;
                                com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken()
                                        .addOnCompleteListener(result -> {
                                          submitProfileResult(finalYear, finalMonth, finalGender, finalAccountInfo1, url, result);
                                        });
                            }
                        }
                        removeRequest = storeIds.isEmpty();
                        break;
                }
            }
        }
        return removeRequest;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.content_sub_webview_fragment, container, false);
    }

    /**
     * Starts the progress animation on the spinner inside the progress container; handleUrl hides
     * that container once an ordinary page finishes.
     */
    private void startProgressAnimation(View v){
        final  View progress = v.findViewById(R.id.progress_view);
        final  View view = progress.findViewById(R.id.progress);
        Animation loading = AnimationUtils.loadAnimation(getContext(), R.anim.progress_animation);
        view.startAnimation(loading);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request codes 1 or 2 returning RESULT_OK reset the menu mode to 0.
        if ((requestCode == 1 || requestCode == 2)
                && resultCode == Activity.RESULT_OK) {
            setMenuMode(0);
        }
    }

    @Override
    protected void onMenuItemSelected(int item) {

    }

    /**
     * Holds the router's queue while paused; onResume re-binds the bridge to the current activity
     * before resuming it.
     */
    @Override
    public void onPause() {
        super.onPause();
        getRouter().pauseQueue();
    }

    @Override
    public void onResume() {
        super.onResume();
        webHelper.init(getActivity());
        getRouter().resumeQueue();
    }

    /**
     * Loads the stored user id into the session, then puts the logger's cookie and fixed device,
     * version, language and key headers into the given map, overwriting any existing entries with
     * those names.
     */
    protected void applyRequestHeaders(java.util.Map<String, String> headers) {
        UserSession.getInstance().loadUserId(getContext());
        String cookie = AnalyticsLogger.getInstance().getCookie();
        headers.put("Cookie", cookie);
        headers.put("X-Pridatia-Device", "2");
        headers.put("X-Pridatia-Version", "1.1");
        headers.put("X-Pridatia-Lang",  "ja");
        headers.put("X-Pridatia-Key",  "YOUR_API_KEY");
    }

    /**
     * Replaces all arguments with WEB_PAGE_URL alone. Any exception from setArguments is
     * swallowed, leaving the previous arguments in place.
     */
    public void openWebPage(String url){
        Bundle bundle = new Bundle();
        bundle.putString("WEB_PAGE_URL", url);
        try {
            setArguments(bundle);
        } catch (Exception e){

        }
    }
    /**
     * The order matters: webView must exist before the bridge is built, and every helper and the
     * header map must exist before initWebView runs. It also seeds the logger's cookie for the
     * resolved page, sets the container background from the menu mode, and starts the progress
     * animation.
     */
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState){
        super.onViewCreated(v, savedInstanceState);
        webView = (ExtendWebView) v.findViewById(R.id.content_web);
        webView.getSettings().setSavePassword(false);
        applyForceDark(getContext(), webView);
        webHelper = new WebViewBridge(getActivity(), webView);
        urlResolver = new LookupHolder();
        pageTokenStore = new AnalyticsHolder();
        analyticsHelper = new StoreHolder();
        requestManager = AppState.getInstance();
        dataManager = FavoriteManager.getInstance();
        requestHeaders = new java.util.HashMap<String, String>();
        applyRequestHeaders(requestHeaders);
        pendingPoints = 0;
        String id = getArguments().getString("WEB_PAGE_ID");
        id = urlResolver.lookupName(id);
        // Copies a persisted cookie in only when the logger has none for this page and the stored
        // value is non-empty.
        if (!AnalyticsLogger.getInstance().hasCookie(id)) {
            String cookie = AnalyticsLogger.getInstance().loadCookie(getContext());
            if (!cookie.isEmpty()) {
                AnalyticsLogger.getInstance().setCookie(id, cookie);
            }
        }
        int mode = getMenuMode();
        View view = getActivity().findViewById(R.id.container);
        // Menu mode 1 uses background_color; any other mode uses user_mode_background.
        int resId = (mode == 1)
                ?R.color.background_color:R.color.user_mode_background;
        view.setBackgroundResource(resId);
        initWebView();
        startProgressAnimation(v);
        initViews(v);
    }


    /**
     * On saved state, it releases the bridge, persists the logger's cookies and resets the flags.
     */
    @Override
    public void onActivityStateSaved(Bundle outstate) {
        webHelper.release();
        AnalyticsLogger.getInstance().saveCookies(getContext());
        FlagHolder flags = new FlagHolder();
        flags.reset();
    }

    @Override
    public boolean handlePush(SettingsManager flagMgr) {
        return false;
    }

    @Override
    public void onClick(View v) {

    }


    /**
     * Stores the URL under WEB_PAGE_URL and WEB_PAGE_UPPDATE. onPageFinished checks only whether
     * WEB_PAGE_UPPDATE is present, which lets a failed custom-scheme load still run as an app
     * action.
     */
    public void openUpdatePage(String url, String update){
        Bundle bundle = new Bundle();
        bundle.putString("WEB_PAGE_URL", url);
        bundle.putString("WEB_PAGE_UPPDATE", url);
        try {
            setArguments(bundle);
        } catch (Exception e){

        }
    }

    public boolean isActive() {
      return true;
    }

    /**
     * Flags are reset on start only when they are enabled.
     */
    @Override
    public void onActivityStarted(Bundle args) {
        FlagHolder flags = new FlagHolder();
        if(flags.isEnabled()) {
          flags.reset();
        }
    }

    @Override
    public void onPageStarted(WebView v, final String url) {
        if(url == null) {
            return;
        }
        if(!url.equals("")){

        }
    }

}
