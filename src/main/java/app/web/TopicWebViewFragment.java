/*
 * Hosts one topic page in a web view with a like button in the header, and turns app-scheme links
 * from that page into native screen changes. onViewCreated reads the arguments bundle, builds the
 * request headers and configures the web view, which loads a page found by id or a given URL. When
 * a page finishes loading, openAppUrl marks the topic read, refreshes its favorites, and either
 * runs an app-scheme action or reveals the page with a client that handles later link taps. The
 * like state and count live in fields, views and the arguments bundle at once, so a topics list
 * screen can be updated from the bundle.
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

import callback.ViewCallback;

import app.card.LotteryResponse;

import app.dialog.OneTextTwoButtonDialog;
import app.dialog.PointGetAnimationDialog;
import app.dialog.ProgressDialog;

import app.event.EventHub;

import app.web.helpers.AnalyticsHolder;
import app.web.helpers.FlagHolder;
import app.web.helpers.LookupHolder;
import app.web.helpers.PageClient;
import app.web.helpers.StoreHolder;
import app.web.helpers.WebViewBridge;

import app.list.StoresFragment;
import app.list.TopicsFragment;

import app.listener.LineListener;
import app.listener.MarkerListener;
import app.listener.RefreshListener;
import app.listener.ShadowListener;

import app.managers.CouponManager;
import app.managers.FavoriteManager;
import app.managers.SettingsManager;
import app.managers.TextProvider;
import app.managers.TopicManager;
import app.managers.UrlManager;
import app.managers.UserSession;

import app.network.UrlHostChecker;

import app.coupon.model.ApiResponse;
import app.coupon.model.CountResponse;

import app.util.Statistics;

import java.util.HashMap;
import java.util.Map;

import jp.co.kintetsudept.app.kintetsudept.R;
import jp.pridatia.app.Core.Views.ExtendFrameWebView;
import jp.pridatia.app.Core.Views.ExtendWebView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The arguments bundle must exist before the view is created, because onViewCreated, setUpWebView
 * and setTopicState all call getArguments() without a null check.
 */
public class TopicWebViewFragment extends SlidingMenuFragment implements View.OnClickListener, EventHub.PageEventListener, ViewCallback {

	private ExtendWebView webView;
	private FrameLayout customViewFrame;
	private View customView;
	private ExtendFrameWebView extendFrameWebView;
	private WebViewBridge webViewHelper;
	private LookupHolder urlHelper;
	private AnalyticsHolder tokenHelper;
	private StoreHolder pageHelper;
	private TopicManager topicApi;
	/**
	 * Package-private so TopicDetailCallback can store fetched favorites through it.
	 */
	FavoriteManager topicLoader;
	private String currentUrl;
	private Map<String, String> requestHeaders;
	/**
	 * Shared by the error, update and not-found dialogs. Action 19 checks it so that a second 404
	 * dialog is not stacked on one already showing.
	 */
	public AlertDialog alertDialog;
	/**
	 * True while no push dialog is queued. showPushDialog clears it when it queues a dialog, and
	 * either dialog button sets it again.
	 */
	boolean pushPending = true;
	/**
	 * Set in onPause and checked together with returnFlag in onResume, so that the extra popBack
	 * only happens after a real pause.
	 */
	private boolean pausedFlag;
	private boolean returnFlag;
	/**
	 * These flags are set by app-scheme actions that open another screen or an external view.
	 * onResume reads them to return to the topics screen.
	 */
	private boolean pendingPageOpen;
	private boolean pendingAppAction;
	/**
	 * Mirrors the "WEB_PAGE_IINE" argument: true means the topic is currently liked.
	 */
	private boolean iineState;
	private TextView iineCountText;
	private ImageView iineImage;

	public TopicWebViewFragment() {
	}

	/**
	 * Replaces the whole arguments bundle, so any keys set earlier are lost. setArguments throws
	 * once the fragment's state has been saved; that failure is swallowed and the old arguments
	 * stay.
	 */
	public void setPageUrl(String url) {
		Bundle args = new Bundle();
		args.putString("WEB_PAGE_URL", url);

		try {
			setArguments(args);
		} catch (Exception ignored) {

		}
	}

	/**
	 * The referer stored here is later sent as the Referer header by addRequestHeaders. It is also
	 * what child pages receive from this page as their own referer.
	 */
	public void setPageUrlAndReferer(String url, String referer) {
		Bundle args = new Bundle();
		args.putString("WEB_PAGE_URL", url);
		args.putString("WEB_PAGE_REFERER", referer);

		try {
			setArguments(args);
		} catch (Exception ignored) {

		}
	}

	@Override
	protected void onMenuItemSelected(int index) {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.content_topic_webview_fragment,
				container, false);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request codes 1 and 2 switch to menu mode 0, but only on RESULT_OK. Cancelled results
		// and all other codes fall through to the default case and do nothing.
		switch (requestCode) {
			case 1:
			case 2:
				if (resultCode == Activity.RESULT_OK) {
					setMenuMode(0);
				}
			default:
				break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		try {
			// The web view is paused both through reflection and through the direct call. Any
			// exception from the reflective lookup or call is ignored.
			WebView.class.getMethod("onPause").invoke(webView);
		} catch (Exception ignored) {
		}

		webView.onPause();

		// Pausing the router queue here pairs with resumeQueue in onResume.
		getRouter().pauseQueue();
		pausedFlag = true;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The bridge is re-initialised with the current activity each time the fragment resumes.
		webViewHelper.init(getActivity());

		try {
			WebView.class.getMethod("onResume").invoke(webView);
		} catch (Exception ignored) {
		}

		webView.onResume();

		// Each pending flag, once set, makes this and every later resume return to the topics
		// screen, because onResume never clears either flag.
		if (pendingAppAction) {
			getRouter().popToScreen("WEB_TOPICS_SCREEN");
		}

		if (pendingPageOpen) {
			getRouter().popToScreen("WEB_TOPICS_SCREEN");
		}

		getRouter().resumeQueue();

		// Both conditions are needed. For example, a back tap sets returnFlag, and if the fragment
		// is then paused and resumed, one extra popBack runs before both flags are reset.
		if (pausedFlag && returnFlag) {
			getRouter().popBack();
		}

		pausedFlag = false;
		returnFlag = false;
	}

	@Override
	public boolean handleBackPress() {
		// Short-circuit order decides who handles back: the parent first, then the web view's own
		// history, then finishing the task. False is returned only when all three decline.
		return super.handleBackPress() || goBackInWebView() || handleFinish();
	}

	/**
	 * Returns true only when the web history had a page to go back to. The web view is also paused
	 * whenever the fullscreen frame is visible, whatever the history held.
	 */
	private boolean goBackInWebView() {
		boolean canGoBack = false;

		if (webView.canGoBack()) {
			webView.goBack();
			canGoBack = true;
		}

		if (customViewFrame != null && customViewFrame.getVisibility() == View.VISIBLE) {
			webView.onPause();
		}

		return canGoBack;
	}

	/**
	 * currentUrl holds the page id set by loadPageById, not a URL. A whitelisted id finishes the
	 * activity and removes its task.
	 */
	private boolean handleFinish() {
		boolean whitelisted = webViewHelper.isWhitelisted(currentUrl);
		if (whitelisted) {
			getActivity().finishAndRemoveTask();
		}
		return whitelisted;
	}

	/**
	 * When the bridge reports the page id as blacklisted, the app is left through onAppExit.
	 */
	private void ensureUrlAccess(String url) {
		if (!webViewHelper.isNotBlacklisted(url)) {
			onAppExit();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// All navigation and like flags start cleared for each new view, whatever earlier instance
		// state held.
		pausedFlag = false;
		returnFlag = false;
		pendingPageOpen = false;
		pendingAppAction = false;

		iineState = false;

		extendFrameWebView = view.findViewById(R.id.content_web);
		extendFrameWebView.initWebView(getActivity());
		webView = extendFrameWebView.getExWebView();
		applyForceDark(getContext(), webView);

		customViewFrame = view.findViewById(R.id.customView_frame);

		webViewHelper = new WebViewBridge(getActivity(), webView);
		urlHelper = new LookupHolder();
		tokenHelper = new AnalyticsHolder();
		pageHelper = new StoreHolder();
		topicApi = TopicManager.getInstance();
		topicLoader = FavoriteManager.getInstance();
		iineCountText = view.findViewById(R.id.iinenum);
		iineImage = view.findViewById(R.id.iine);
		iineImage = view.findViewById(R.id.iine);

		// Only the value 1 counts as liked. Any other value, including a missing key (read as 0),
		// shows the not-liked icon.
		iineState = getArguments().getInt("WEB_PAGE_IINE") == 1;
		// The count is shown as a plain decimal, so 12 becomes "12" and a missing key shows "0".
		iineCountText.setText(String.format("%d", getArguments().getInt("WEB_PAGE_IINE_COUNT")));

		if (iineState) {
			if (isNightMode(getContext())) {
				iineImage.setImageResource(R.drawable.header_iine_dark_01);
			} else {
				iineImage.setImageResource(R.drawable.header_iine_01);
			}
			animateIineIcon();
		} else {
			if (isNightMode(getContext())) {
				iineImage.setImageResource(R.drawable.header_iine_dark_00);
			} else {
				iineImage.setImageResource(R.drawable.header_iine_00);
			}
		}

		// The headers must be filled before setUpWebView, because the first load inside it sends
		// them.
		requestHeaders = new HashMap<>();

		addRequestHeaders(requestHeaders);

		String page_id = urlHelper.lookupName(getArguments().getString("WEB_PAGE_ID"));

		// The analytics cookie is keyed by the URL looked up for the page id. It is set only when
		// no cookie exists yet for that key and a stored device id is non-empty.
		if (!AnalyticsLogger.getInstance().hasCookie(page_id)) {
			String deviceId = AnalyticsLogger.getInstance().loadCookie(getContext());
			if (!deviceId.isEmpty()) {
				AnalyticsLogger.getInstance().setCookie(page_id, deviceId);
			}
		}

		getActivity()
				.findViewById(R.id.container)
				.setBackgroundResource(
						(getMenuMode() == 1 ? R.color.background_color : R.color.user_mode_background));

		TopicsFragment topicsFragment = new TopicsFragment();

		// The new TopicsFragment is only passed to findFragment as a lookup key. The topic id is
		// forwarded only when the topics base screen is on the router.
		if (getRouter().hasScreen("TOPICS_TOP_BASE_SCREEN")) {
			TopicsFragment f = (TopicsFragment) getRouter().findFragment(topicsFragment);
			f.propagateTopicId(getArguments().getInt("WEB_PAGE_TOPIC_ID"));
		}

		// The order matters: the web view is configured and its load started, then the spinner
		// runs and the click listeners are bound.
		setUpWebView();

		startProgressSpinner(view);

		bindClickListeners(view);

	}

	@Override
	public boolean handlePush(SettingsManager settings) {
		if (pushPending) {
			showPushDialog();
		}
		return false;
	}

	@Override
	public void onActivityStateSaved(Bundle savedInstanceState) {

		// Nothing is released or saved when the fragment is detached or has no activity.
		if (getActivity() == null || !isAdded()) {
			return;
		}

		webViewHelper.release();
		AnalyticsLogger.getInstance().saveCookies(getContext());
		new FlagHolder().reset();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setUpWebView() {

		// The chrome client lets fullscreen content replace the web view; see
		// FullscreenChromeClient.
		webView.setWebChromeClient(new FullscreenChromeClient());

		// The cache is cleared and caching is disabled, so every load goes to the network.
		webView.clearCache(true);

		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		webView.getSettings().setJavaScriptEnabled(true);

		webView.getSettings().setSavePassword(false);
		webView.getSettings().setSaveFormData(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			webView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
		}

		webView.getSettings().setLoadWithOverviewMode(true);

		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webView.setVerticalScrollbarOverlay(true);

		webViewHelper.addListener(this);

		// The user-agent suffix is appended only when absent, so setting up again never adds it
		// twice.
		if (!webView.getSettings().getUserAgentString().contains(" PridatiaApp")) {
			final String oldUserAgent = webView.getSettings().getUserAgentString();
			final String newUserAgent = oldUserAgent + " PridatiaApp";
			webView.getSettings().setUserAgentString(newUserAgent);
		}

		webViewHelper.setHandler(this);

		// A page id takes precedence: the URL argument is used only when no "WEB_PAGE_ID" key
		// exists.
		if (getArguments().containsKey("WEB_PAGE_ID")) {

			loadPageById(getArguments().getString("WEB_PAGE_ID"));

		} else if (getArguments().containsKey("WEB_PAGE_URL")) {

			// The app's headers (cookie, device id, key, bearer) go to the app's own host only
			String pageUrl = getArguments().getString("WEB_PAGE_URL");
			webView.loadUrl(pageUrl, UrlHostChecker.isSameHost(getString(R.string.app_url), pageUrl) ? requestHeaders : new HashMap<String, String>());

			logPageView((byte) 5);

		}

		webView.setWebViewClient(webViewHelper.getManager());

		// The page stays hidden until openAppUrl makes it visible for a page that is not
		// app-scheme.
		extendFrameWebView.setVisibility(View.INVISIBLE);

	}

	public void likeTopic() {

		// The like request runs with the "PROGRESS" dialog already queued by onClick, and every
		// callback pops it. The error listener calls likeTopic again to retry.
		topicApi.fetchDetail(getContext(), getArguments().getInt("WEB_PAGE_TOPIC_ID"), new MarkerListener() {

			@Override
			public void detect(ApiResponse apiResponse) {

				getSharedSession().popTo("PROGRESS");

				getSharedSession().popAll();

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {

						likeTopic();

					}

				};

				showErrorDialog(alertDialog, apiResponse, listener, true);

			}

			@Override
			public void fill(CountResponse topicCount) {

				getSharedSession().popTo("PROGRESS");

				getSharedSession().popAll();

				// The count is written to the arguments before toggleIineState runs, so the topics
				// list receives the new count together with the new state.
				setIineCount(topicCount.count);

				toggleIineState();

				// After a successful like, loadTopicDetail fetches favorites and may show earned
				// points.
				loadTopicDetail();

			}

			@Override
			public void invalidate() {

				getSharedSession().popTo("PROGRESS");

				getSharedSession().popAll();

				showUpdateDialog(alertDialog);

			}

		});

	}

	public void unlikeTopic() {
		// The unlike request mirrors likeTopic, except that success only updates the count and
		// state and fetches no favorites afterwards.
		topicApi.fetchMedia(getContext(), getArguments().getInt("WEB_PAGE_TOPIC_ID"), new LineListener() {

			@Override
			public void validate(ApiResponse apiResponse) {
				getSharedSession().popTo("PROGRESS");

				getSharedSession().popAll();

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {

						unlikeTopic();

					}

				};

				showErrorDialog(alertDialog, apiResponse, listener, true);
			}

			@Override
			public void flush(CountResponse topicCount) {

				getSharedSession().popTo("PROGRESS");

				getSharedSession().popAll();

				setIineCount(topicCount.count);

				toggleIineState();
			}

			@Override
			public void invalidate() {
				getSharedSession().popTo("PROGRESS");

				getSharedSession().popAll();

				showUpdateDialog(alertDialog);
			}

		});
	}

	/**
	 * Writes the count both to the arguments and to the header text, and does nothing once the
	 * fragment is detached. For example, 12 is stored and shown as "12".
	 */
	void setIineCount(int iineCount) {

		if (getActivity() == null || !isAdded()) {
			return;
		}

		Bundle args = getArguments();

		args.putInt("WEB_PAGE_IINE_COUNT", iineCount);

		try {
			setArguments(args);
		} catch (Exception ignored) {

		}

		iineCountText.setText(String.format("%d", iineCount));

	}

	/**
	 * Flips the like state: the icon is chosen by the current state and night mode, and only a
	 * change to liked plays the animation. The argument is written as 0 or 1, and the topics list,
	 * when on the router, then receives the topic id, state and count.
	 */
	private void toggleIineState() {

		if (getActivity() == null || !isAdded()) {
			return;
		}

		Bundle args = getArguments();

		if (iineState) {
			if (isNightMode(getContext())) {
				iineImage.setImageResource(R.drawable.header_iine_dark_00);
			} else {
				iineImage.setImageResource(R.drawable.header_iine_00);
			}

			args.putInt("WEB_PAGE_IINE", 0);
		} else {
			if (isNightMode(getContext())) {
				iineImage.setImageResource(R.drawable.header_iine_dark_01);
			} else {
				iineImage.setImageResource(R.drawable.header_iine_01);
			}
			args.putInt("WEB_PAGE_IINE", 1);
			animateIineIcon();
		}

		// The state is flipped only after the icon and argument have been chosen from its old
		// value.
		iineState = !iineState;

		try {
			setArguments(args);
		} catch (Exception ignore) {
		}

		TopicsFragment topicsFragment = new TopicsFragment();

		if (getRouter().hasScreen("TOPICS_TOP_BASE_SCREEN")) {
			((TopicsFragment) getRouter().findFragment(topicsFragment)).updatePageState(getArguments().getInt("WEB_PAGE_TOPIC_ID"),
					getArguments().getInt("WEB_PAGE_IINE"), getArguments().getInt("WEB_PAGE_IINE_COUNT"));
		}

	}

	/**
	 * Sets the state outright instead of flipping it. Any non-zero flag becomes 1, so 3 is stored
	 * as 1. Unlike toggleIineState, it plays no animation and sends no update to the topics list.
	 */
	final void setIineState(int flag) {

		if (getActivity() == null || !isAdded()) {
			return;
		}

		Bundle args = getArguments();

		if (flag == 0) {
			if (isNightMode(getContext())) {
				iineImage.setImageResource(R.drawable.header_iine_dark_00);
			} else {
				iineImage.setImageResource(R.drawable.header_iine_00);
			}
			flag = 0;
		} else {
			if (isNightMode(getContext())) {
				iineImage.setImageResource(R.drawable.header_iine_dark_01);
			} else {
				iineImage.setImageResource(R.drawable.header_iine_01);
			}
			flag = 1;
		}

		args.putInt("WEB_PAGE_IINE", flag);

		iineState = (flag == 0) ? false : true;

		try {
			setArguments(args);
		} catch (Exception ignore) {
		}

	}

	/**
	 * Only a positive point count shows the dialog. It is queued under "ANIME" and popped 2000 ms
	 * later on the main looper, but only if the fragment is still added at that time.
	 */
	final void showIineGainEffect(int pointCount) {

		if (getActivity() == null || !isAdded()) {
			return;
		}

		if (pointCount > 0) {
			PointGetAnimationDialog pointGetAnimationDialog = PointGetAnimationDialog.newInstance();
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {

					if (isAdded()) getSharedSession().popTo("ANIME");
				}

			}, 2000);
			pointGetAnimationDialog.setPoints(pointCount);
			getSharedSession().enqueue(pointGetAnimationDialog).pushPending("ANIME");
		}

	}

	@Override
	public void onPageStarted(WebView view, String url) {

		if (url == null) {
			return;
		}

		url.equals("");

	}

	@Override
	public void onClick(View v) {

		if (getActivity() == null || !isAdded()) {
			return;
		}

		// The back icon and the return text behave the same way. returnFlag lets onResume pop once
		// more if a pause happens in between.
		if (v.getId() == R.id.back || v.getId() == R.id.textReturn) {

			getRouter().popToScreen("WEB_TOPICS_SCREEN");

			returnFlag = true;

		}

		if (v.getId() == R.id.iine) {

			// The progress dialog is queued before the request starts, and the request's callbacks
			// pop it. A liked topic is unliked and an unliked one is liked.
			getSharedSession().enqueue(new ProgressDialog()).pushPending("PROGRESS");

			if (iineState) {
				unlikeTopic();
			} else {
				likeTopic();
			}

		}

	}

	@Override
	public void onActivityStarted(Bundle savedInstanceState) {
		if (getActivity() == null || !isAdded()) {
			return;
		}
		// A fresh FlagHolder is created here, and it is reset only when it reports itself enabled.
		FlagHolder holder = new FlagHolder();
		if (holder.isEnabled()) {
			holder.reset();
		}

	}

	@Override
	public void onPageFinished(WebView view, String url, boolean error) {

		// A load error shows the not-found dialog only for URLs that are not app-scheme. An
		// app-scheme URL is passed to openAppUrl even when the load reported an error.
		if (error && !url.startsWith("pridatia-app")) {

			showNotFoundDialog(alertDialog, webView);

		} else {

			openAppUrl(url);

		}

	}

	private void loadPageById(String page_id) {

		// The stored token is appended only for a resumed action. For example, if the page id "X"
		// equals the pending action "X" and the token is "t1", the load goes to the looked-up URL
		// plus "/t1" and the token session is finished.
		String token = getArguments().getString("WEB_PAGE_TOKEN");

		boolean resumeFlag = false;

		String action = tokenHelper.getAction();

		if (page_id.equals(action)) {

			resumeFlag = true;

		}

		String pageUrl = urlHelper.lookupName(page_id);

		if (pageUrl != null && resumeFlag && token != null && !token.isEmpty()) {

			pageUrl += "/" + token;

			tokenHelper.finishSession();

		}

		// currentUrl keeps the page id even when no URL is found, so handleFinish checks ids.
		currentUrl = page_id;

		// A page id with no URL stops here, before any load, access check or page-view log.
		if (pageUrl == null) {
			return;
		}

		webView.loadUrl(pageUrl, requestHeaders);

		// The access check runs after the load has been requested, and may exit the app.
		ensureUrlAccess(page_id);

		logPageView(webViewHelper.resolveByte(page_id));

	}

	private void openAppUrl(String url) {

		// Runs on every finished page: the topic is marked read and its favorites are refreshed
		// through TopicDetailCallback. Any exception from these two steps is ignored.
		try {
			TopicManager.getInstance()
					.getTopics()
					.markReadById(getArguments().getInt("WEB_PAGE_TOPIC_ID"));

			requestTopic(getArguments().getInt("WEB_PAGE_TOPIC_ID"));
		} catch (Exception ignored) {
		}

		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();

		// app-scheme links are handled natively, the "action" parameter selects the target
		if (scheme.equals("pridatia-app")) {

			if (getActivity() == null || !isAdded()) {
				return;
			}

			if (uri.getQueryParameter("action") == null) {
				return;
			}

			int query = Integer.parseInt(uri.getQueryParameter("action"));

			// Actions 3, 5 and 8 open a topic, coupon or info page with this page's URL as
			// referer. Actions 7, 11, 14, 15 and 16 return to the topics screen, 18 opens an
			// external view, 19 shows a 404 dialog, 20 returns to the top, and any other value is
			// ignored.
			switch (query) {

				case 3:

					pendingPageOpen = true;

					TopicWebViewFragment topicWebViewFragment = new TopicWebViewFragment();

					topicWebViewFragment.setPageUrlAndReferer(uri.getQueryParameter("url"),
							getArguments().getString("WEB_PAGE_URL"));
					// setTopicState must come after setPageUrlAndReferer, because it writes into
					// the bundle that call created.
					topicWebViewFragment.setTopicState(Integer.parseInt(uri.getQueryParameter("id")),
							Integer.parseInt(uri.getQueryParameter("is_favorite")),
							Integer.parseInt(uri.getQueryParameter("favorite")));
					getRouter().addFragmentInternal(topicWebViewFragment, true,
							true, "WEB_TOPICS_SCREEN");

					break;

				case 5:

					pendingPageOpen = true;

					CouponWebFragment couponWebFragment = new CouponWebFragment();

					couponWebFragment.setUrlAndReferer(uri.getQueryParameter("url"),
							getArguments().getString("WEB_PAGE_URL"));
					couponWebFragment.setPageArgs(uri.getQueryParameter("id"), "0",
							Integer.parseInt(uri.getQueryParameter("is_favorite")),
							Integer.parseInt(uri.getQueryParameter("favorite")));
					getRouter().addFragmentInternal(couponWebFragment, true, true, "WEB_COUPON_SCREEN");

					break;

				case 7:

					getRouter().popToScreen("WEB_TOPICS_SCREEN");

					return;

				case 8:

					pendingPageOpen = true;

					WebPageFragment webPageFragment = new WebPageFragment();

					webPageFragment.setInfoPage(uri.getQueryParameter("url"),
							getArguments().getString("WEB_PAGE_URL"));
					webPageFragment.setInfoId(Integer.parseInt(uri.getQueryParameter("id")));

					getRouter().addFragmentInternal(webPageFragment, true, true, "WEB_INFO_SCREEN");

					break;

				case 11:

					getRouter().popToScreen("WEB_TOPICS_SCREEN");

					return;

				case 14:

					getRouter().popToScreen("WEB_TOPICS_SCREEN");

					return;

				case 15:

					getRouter().popToScreen("WEB_TOPICS_SCREEN");

					return;

				case 16:

					getRouter().popToScreen("WEB_TOPICS_SCREEN");

					return;

				case 18:

					// Opening an external view sets pendingAppAction, so the return to this
					// fragment goes back to the topics screen. An empty "url" still sets the flag
					// but opens nothing.
					pendingAppAction = true;

					String path = uri.getQueryParameter("url");

					if (path == null || path.length() == 0) {
						return;
					}

					Uri external_uri = Uri.parse(path);
					Intent intent = new Intent(Intent.ACTION_VIEW, external_uri);
					getContext().startActivity(intent);

					return;

				case 19:

					// Returns without a new dialog when one is already showing.
					if (alertDialog != null && alertDialog.isShowing()) {
						return;
					}

					alertDialog = null;

					alertDialog = new AlertDialog.Builder(getContext()).setMessage(getString(R.string.err_code_404))
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0, int arg1) {

									getRouter().popToScreen("WEB_TOPICS_SCREEN");
								}

							}).show();

					return;

				case 20:

					getRouter().popToTop();
					return;

				default:
					return;

			}

			return;

		}

		// Pages that are not app-scheme are revealed. A client wrapping the bridge's manager is
		// then installed, so later link taps go through shouldOverrideUrlLoading.
		extendFrameWebView.setVisibility(View.VISIBLE);

		webView.setWebViewClient(new PageClient(webViewHelper.getManager()) {

			// Returns true when the tap was handled natively and false to let the web view load
			// the URL itself. Any other scheme, a detached fragment, a missing or unknown action,
			// an empty action-18 url, or an already showing dialog in action 19 all return false.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				JSONObject jsonObj = new JSONObject();
				JSONArray contentArr = new JSONArray();

				Uri uri = Uri.parse(url);
				String scheme = uri.getScheme();

				if (!scheme.equals("pridatia-app")) {
					return false;
				}

				if (getActivity() == null || !isAdded()) {
					return false;
				}

				if (uri.getQueryParameter("action") == null) {
					return false;
				}

				int query = Integer.parseInt(uri.getQueryParameter("action"));

				String screen;

				switch (query) {

					case 3:

						pendingPageOpen = true;

						TopicWebViewFragment topicWebViewFragment = new TopicWebViewFragment();

						topicWebViewFragment.setPageUrlAndReferer(uri.getQueryParameter("url"),
								getArguments().getString("WEB_PAGE_URL"));
						topicWebViewFragment.setTopicState(Integer.parseInt(uri.getQueryParameter("id")),
								Integer.parseInt(uri.getQueryParameter("is_favorite")),
								Integer.parseInt(uri.getQueryParameter("favorite")));

						screen = "WEB_TOPICS_SCREEN";

						getRouter().addFragmentInternal(topicWebViewFragment, true, true, screen);

						return true;

					case 5:

						pendingPageOpen = true;

						CouponWebFragment couponWebFragment = new CouponWebFragment();

						couponWebFragment.setUrlAndReferer(uri.getQueryParameter("url"),
								getArguments().getString("WEB_PAGE_URL"));
						couponWebFragment.setPageArgs(uri.getQueryParameter("id"), "0",
								Integer.parseInt(uri.getQueryParameter("is_favorite")),
								Integer.parseInt(uri.getQueryParameter("favorite")));

						screen = "WEB_COUPON_SCREEN";

						getRouter().addFragmentInternal(couponWebFragment, true, true, screen);

						return true;

					case 7:

						getRouter().popToScreen("WEB_TOPICS_SCREEN");

						return true;

					case 8:

						pendingPageOpen = true;

						WebPageFragment webPageFragment = new WebPageFragment();

						webPageFragment.setInfoPage(uri.getQueryParameter("url"),
								getArguments().getString("WEB_PAGE_URL"));
						webPageFragment.setInfoId(Integer.parseInt(uri.getQueryParameter("id")));

						screen = "WEB_INFO_SCREEN";

						getRouter().addFragmentInternal(webPageFragment, true, true, screen);

						return true;

					case 11:

						getRouter().popToScreen("WEB_TOPICS_SCREEN");

						return true;

					case 14:

						getRouter().popToScreen("WEB_TOPICS_SCREEN");

						return true;

					case 15:

						getRouter().popToScreen("WEB_TOPICS_SCREEN");

						return true;

					case 16:

						getRouter().popToScreen("WEB_TOPICS_SCREEN");

						return true;

					case 18:

						// Unlike the same action in openAppUrl, this path clears pendingAppAction
						// before opening the external view.
						pendingAppAction = false;

						String postUrl = uri.getQueryParameter("url");

						if (postUrl == null || postUrl.length() == 0) {
							break;
						}

						Uri post_uri = Uri.parse(postUrl);
						Intent intent = new Intent(Intent.ACTION_VIEW, post_uri);
						getContext().startActivity(intent);

						return true;

					case 19:

						if (alertDialog != null && alertDialog.isShowing()) {
							break;
						}

						alertDialog = null;

						alertDialog = new AlertDialog.Builder(getContext()).setMessage(getString(R.string.err_code_404))
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface arg0, int arg1) {

										getRouter().popToScreen("WEB_TOPICS_SCREEN");

									}

								}).show();

						return true;

					case 20:

						getRouter().popToTop();

						return true;

					default:
						break;

				}

				return false;

			}

		});

		View root = getView();

		// getView is null once the view is destroyed. Otherwise the spinner and the not-connected
		// views are hidden now that a page is visible.
		if (root != null) {

			View progressView = root.findViewById(R.id.progress_view);
			View mConnectView = root.findViewById(R.id.not_connect);

			progressView.setVisibility(View.INVISIBLE);
			mConnectView.setVisibility(View.INVISIBLE);

		}

		// Every revealed page URL is passed to the bridge's event log.
		webViewHelper.logEvent(url);

	}

	private void loadTopicDetail() {

		// Favorites fetch with type 4, sent after a successful like. The response is stored, and
		// points are shown unless the error code is 2. The error listener reruns this method.
		int id = getArguments().getInt("WEB_PAGE_TOPIC_ID");

		topicLoader.fetchFavorites(getContext(),
				4, id, 0, new ShadowListener() {

					@Override
					public void emit(ApiResponse apiResponse) {

						getSharedSession().popTo("PROGRESS");

						getSharedSession().popAll();

						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {

								loadTopicDetail();
							}

						};

						showErrorDialog(alertDialog, apiResponse, listener, true);

					}

					@Override
					public void extend(LotteryResponse favorites) {

						topicLoader.setFavorites(favorites);

						getSharedSession().popTo("PROGRESS");

						getSharedSession().popAll();

						if (favorites.getErrorCode() != 2) {

							showIineGainEffect(favorites.getEarnedPoint());

						}

					}

					@Override
					public void invalidate() {

						getSharedSession().popTo("PROGRESS");

						getSharedSession().popAll();

						showUpdateDialog(alertDialog);

					}

				});

	}

	final void requestTopic(int topic_id) {

		topicLoader.fetchFavorites(getContext(),
				3, topic_id, 0,
				new TopicDetailCallback(this, topic_id));

	}

	private void showPushDialog() {

		if (getActivity() == null || !isAdded()) {
			return;
		}

		SettingsManager settings = SettingsManager.getInstance();

		// With an empty note nothing is queued, and the dialog stays pending for the next
		// handlePush.
		if (TextUtils.isEmpty(settings.note)) {

			pushPending = true;

		} else {

			// Cleared before queueing, so repeated handlePush calls cannot stack a second push
			// dialog.
			pushPending = false;

			// The first button text is empty whenever the label or the url is empty.
			OneTextTwoButtonDialog oneTextTwoButtonDialog = OneTextTwoButtonDialog.newInstance("PUSH通知", settings.body,
					TextUtils.isEmpty(settings.label) || TextUtils.isEmpty(settings.url) ? "" : "OK", "閉じる",
					"");

			// The first listener also opens the target. Both pop "PUSH", mark the dialog pending
			// again and clear the stored push fields.
			oneTextTwoButtonDialog.setButtonListeners(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					getSharedSession().popTo("PUSH");

					openPushTarget();

					pushPending = true;

					clearPushState();

				}

			}, new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					getSharedSession().popTo("PUSH");

					pushPending = true;

					clearPushState();

				}

			});

			getSharedSession().enqueue(oneTextTwoButtonDialog).pushPending("PUSH");

		}

	}

	private void openPushTarget() {

		if (getActivity() == null || !isAdded()) {
			return;
		}

		TextProvider texts = TextProvider.getInstance();
		SettingsManager settings = SettingsManager.getInstance();

		TopicManager topics = TopicManager.getInstance();

		String screen;

		// The label selects the screen. For "topic", "coupon" and "information", settings.url must
		// be a numeric id because it is parsed as an int. An unknown label opens nothing.
		switch (settings.label) {

			case "store":

				StoresFragment storesFragment = new StoresFragment();

				getRouter().addFragmentInternal(storesFragment, true, false, "STORE_TOP_SCREEN");

				break;

			case "topic":

				TopicManager topicApi = TopicManager.getInstance();

				// For example, label "topic" with url "42" loads the WEB-03 URL plus "42", sets
				// sortIndex to 42 and resets the filter and topic indexes. It also gives the new
				// page topic state (42, 0, 0) and marks topic 42 read.
				String controller = UrlManager.getInstance().getUrlById("WEB-03").getUrl() + settings.url;

				TopicWebViewFragment topicWebViewFragment = new TopicWebViewFragment();

				topicWebViewFragment.setPageUrlAndReferer(controller, texts.getText(13) + settings.url);
				topicApi.sortIndex = Integer.parseInt(settings.url);
				topicApi.filterIndex = 0;
				topicApi.topicIndex = 0;
				topicWebViewFragment.setTopicState(topicApi.sortIndex, 0, 0);
				topics.getTopics().markReadById(Integer.parseInt(settings.url));
				screen = "WEB_TOPICS_SCREEN";

				getRouter().addFragmentInternal(topicWebViewFragment, true, true, screen);

				break;

			case "coupon":

				CouponManager couponApi = CouponManager.getInstance();

				// The coupon URL adds "/0" after the id. The offset and limit, both zeroed here,
				// fill the two int slots that openAppUrl fills with is_favorite and favorite.
				String couponController = UrlManager.getInstance().getUrlById("WEB-08").getUrl() + settings.url + "/0";

				CouponWebFragment couponWebFragment = new CouponWebFragment();

				couponWebFragment.setUrlAndReferer(couponController, texts.getText(13) + settings.url);

				couponApi.keyword = String.valueOf(settings.url);
				couponApi.offset = 0;
				couponApi.limit = 0;

				couponWebFragment.setPageArgs(couponApi.keyword,
						String.valueOf(0), couponApi.offset,
						couponApi.limit);
				topics.getTopics().markReadById(Integer.parseInt(settings.url));
				screen = "WEB_COUPON_SCREEN";

				getRouter().addFragmentInternal(couponWebFragment, true, true, screen);

				break;

			case "information":

				String informationController = UrlManager.getInstance().getUrlById("WEB-09").getUrl() + settings.url;

				WebPageFragment webPageFragment = new WebPageFragment();

				webPageFragment.setInfoPage(informationController, texts.getText(13) + settings.url);
				topics.getTopics().markReadById(Integer.parseInt(settings.url));
				screen = "WEB_INFO_SCREEN";

				getRouter().addFragmentInternal(webPageFragment, true, true, screen);

				break;

			default:
				break;

		}

	}

	private void clearPushState() {

		final SettingsManager settings = SettingsManager.getInstance();

		// Every outcome of the settings fetch blanks the four push fields, so showPushDialog finds
		// an empty note afterwards. An invalid response also shows the update dialog.
		settings.fetchSettings(getContext(), new RefreshListener() {

			@Override
			public void refresh(ApiResponse apiResponse) {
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

				showUpdateDialog(alertDialog);
				settings.body = "";
				settings.label = "";
				settings.url = "";
				settings.note = "";

			}

		});
	}

	private void bindClickListeners(View view) {

		// The back and like controls must be ImageViews, because of this array type. All three
		// controls send taps to onClick.
		ImageView[] views = {
				view.findViewById(R.id.back),
				view.findViewById(R.id.iine)
		};

		for (ImageView v : views) {
			v.setOnClickListener(this);
		}

		view.findViewById(R.id.textReturn).setOnClickListener(this);
	}

	/**
	 * The spinner turns until openAppUrl hides the progress view.
	 */
	private void startProgressSpinner(View view) {

		View progressView = view.findViewById(R.id.progress_view);
		View progressSpinner = progressView.findViewById(R.id.progress);

		Animation animation = AnimationUtils.loadAnimation(getContext(),
				R.anim.progress_animation);

		progressSpinner.startAnimation(animation);

	}

	private void animateIineIcon() {

		if (getActivity() == null || !isAdded()) {
			return;
		}

		// Only the scale_animation resource is played on the like icon.
		Animation translateAnim = AnimationUtils.loadAnimation(getContext(), R.anim.scale_animation);

		ScaleAnimation scale = new ScaleAnimation(1.0f, 4.0f, 1.0f, 4.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		scale.setDuration(2000);
		scale.setRepeatCount(0);
		scale.setFillAfter(false);

		iineImage.startAnimation(translateAnim);

	}

	private void logPageView(byte event) {

		Statistics.hasFlag(event, (byte) 1);

		// Flag 4 is tested only when the menu mode is not -1, while flag 1 is tested for every
		// event.
		if (getMenuMode() == -1) {
			return;
		}

		Statistics.hasFlag(event, (byte) 4);

	}

	protected void addRequestHeaders(Map<String, String> map) {

		UserSession user = UserSession.getInstance();

		String devId = user.getUuid(getContext());

		// The app's X- headers identify the device type as 2, the version, the language, the
		// device id and the key.
		map.put("Cookie", AnalyticsLogger.getInstance().getCookie());
		map.put("X-Pridatia-Device", String.valueOf(2));
		map.put("X-Pridatia-Version", "1.1");
		map.put("X-Pridatia-Lang", "ja");
		map.put("X-Pridatia-DeviceId", devId);
		map.put("X-Pridatia-Key", "API_KEY_PLACEHOLDER");

		String hashKey = user.getHashedKey();

		// The Authorization header is added only for a non-empty hashed key. An empty key sends no
		// Bearer header.
		if (hashKey.length() > 0) {
			map.put("Authorization", "Bearer " + hashKey);
		}

		// The Referer header is sent only when a referer argument was set.
		if (getArguments().getString("WEB_PAGE_REFERER") != null) map.put("Referer", getArguments().getString("WEB_PAGE_REFERER"));

	}

	public void setTopicState(int id, int is_favorite, int iine) {

		// Only 1 means liked: is_favorite 2 is stored as 0. The bundle must already exist, so this
		// is called after setPageUrl or setPageUrlAndReferer.
		boolean iineState = (is_favorite == 1) ? true : false;

		Bundle args = getArguments();

		args.putInt("WEB_PAGE_TOPIC_ID", id);
		args.putInt("WEB_PAGE_IINE", iineState ? 1 : 0);
		args.putInt("WEB_PAGE_IINE_COUNT", iine);

		try {
			setArguments(args);
		} catch (Exception ignored) {

		}

	}

	/**
	 * Swaps the web view for fullscreen content the page requests and swaps it back on hide. At
	 * most one custom view is shown at a time.
	 */
	class FullscreenChromeClient extends WebChromeClient {

		WebView webView = null;

		@Override
		public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
			// if a view already exists then immediately terminate the new one
			if (customView != null) {
				callback.onCustomViewHidden();
				return;
			}
			// The back-key listener goes on the first child of the container view the web view
			// supplies.
			final View rootView = ((FrameLayout) view).getChildAt(0);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
			view.setLayoutParams(params);
			rootView.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View view, int keyCode, KeyEvent event) {
					// Only a back-key press closes the fullscreen view. The key release and all
					// other keys return false and pass through.
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (event.getAction() == KeyEvent.ACTION_DOWN) {
							callback.onCustomViewHidden();
							onHideCustomView();
							return true;
						}
					}
					return false;
				}

			});
			// The new view is recorded before the black frame is brought on top, the web view is
			// hidden and the view is added.
			customView = view;
			customViewFrame.setVisibility(View.VISIBLE);
			customViewFrame.setBackgroundColor(Color.BLACK);
			customViewFrame.bringToFront();
			extendFrameWebView.setVisibility(View.GONE);
			customViewFrame.addView(customView);
		}

		@Override
		public void onHideCustomView() {
			super.onHideCustomView();
			// Clearing customView lets the next onShowCustomView call go through.
			customViewFrame.removeView(customView);
			customView = null;
			customViewFrame.setVisibility(View.GONE);
			extendFrameWebView.setVisibility(View.VISIBLE);
		}

	}

}
