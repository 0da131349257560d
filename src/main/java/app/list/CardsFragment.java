/*
 * Shows a two-column grid of cards fetched through the shared ListingManager below a web banner,
 * with footer tab navigation and a push-notification dialog. onViewCreated wires the views and
 * starts one load per fragment instance. startLoading disables the main view, queues a progress
 * dialog under "PROGRESS" in the shared session, and calls loadCards. Its listener re-enables the
 * view, empties the session, and then shows an error dialog, an update dialog, or a rebuilt grid
 * followed by the push dialog. The pushPending flag gates showPushDialog calls from handlePush, so
 * only one push dialog is queued at a time. The card accessors read cardData, which is null until
 * the first successful load.
 */
package app.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.callback.ItemClickListener;
import app.card.CardListResponse;
import app.dialog.OneTextTwoButtonDialog;
import app.dialog.ProgressDialog;
import app.handler.ClickHandler;
import jp.co.kintetsudept.app.kintetsudept.R;
import jp.pridatia.app.Core.Views.ExtendWebView;
import jp.pridatia.app.Core.Views.HeaderView;
import app.listener.RefreshListener;
import app.listener.StyleListener;
import app.managers.CouponManager;
import app.managers.ListingManager;
import app.managers.SettingsManager;
import app.managers.TextProvider;
import app.managers.TopicManager;
import app.managers.UrlManager;
import app.coupon.model.Announcement;
import app.coupon.model.ApiResponse;
import app.state.LoadState;
import app.web.helpers.StoreHolder;
import app.recycler.RecyclerTapListener;
import app.web.CouponWebFragment;
import app.web.SlidingMenuFragment;
import app.web.TopicWebViewFragment;
import app.web.WebPageFragment;

public class CardsFragment extends SlidingMenuFragment implements View.OnClickListener, ItemClickListener {

    private RelativeLayout mainView;
    public AlertDialog alertDialog;
    private StoreHolder tracker;

    private RecyclerView cardGrid;
    private CardsAdapter cardAdapter;
    private ArrayList<Announcement> cards = new ArrayList<>();
    private boolean loading;
    private int scrollOffset;
    private boolean pendingRefresh;
    private LoadState pendingRequest = null;
    private boolean needsRefresh;
    private boolean visible;
    private boolean cardsShown;
    private boolean listReady;
    private boolean cardTapped;
    private int tappedIndex;
    private int selectedIndex;
    private ExtendWebView webView;
    private ClickHandler cardChecker;
    boolean pushPending = false;
    private boolean resumeRequested = false;

    ListingManager cardRepository;

    private CardListResponse cardData;

    private boolean loaded = false;

    /**
     * cardRepository.count is updated before the isAdded() check, so it changes even when the grid is
     * left as is.
     */
    private void refreshCards()
    {
        cardRepository.count = getCardCount();

        if(!isAdded()) {
            return;
        }

        // This needs cardData to be set; its only caller is the layout callback, which assigns
        // cardData first. With no cards, a single add-card entry built from the WEB-05 URL is
        // appended to the list the adapter already holds.
        if(getCardCount() == 0) {

            Announcement card;
            card  = new Announcement(UrlManager.getInstance().getUrlById("WEB-05").getUrl(),"", getString(R.string.default_add_card_name), 0);
            cards.add(card);

        }  else {

            cardGrid.setVisibility(View.VISIBLE);
            // A fresh list replaces the old one. Each card's URL is the WEB-06 URL followed by its
            // access key, which is empty when the data has none.
            cards = new ArrayList<Announcement>();

            for(int i = 0; i < getCardCount(); i++) {

                Announcement card2;
                card2 = new Announcement(UrlManager.getInstance().getUrlById("WEB-06").getUrl() + getCardAccessKey(i),getCardImageUrl(i), getCardName(i), getCardType(i));
                cards.add(card2);
            }

            // The add-card entry goes after all real cards, so 3 cards give a list of 4 entries
            // with the add-card entry at index 3.
            Announcement card;
            card = new Announcement(UrlManager.getInstance().getUrlById("WEB-05").getUrl(), "", getString(R.string.default_add_card_name), 0);
            cards.add(card);

            if(getActivity() != null) {
                cardAdapter = new CardsAdapter(getActivity(), this.cards, this);
            }

            cardGrid.setAdapter(cardAdapter);
        }

        // On both branches the adapter is rebuilt over the current list and set on the grid. When
        // the activity is gone, the adapter already held is set again.
        if(getActivity() != null) {
            cardAdapter = new CardsAdapter(getActivity(), this.cards, this);
        }

        cardGrid.setAdapter(cardAdapter);
    }

    /**
     * Requests the card list with a null second argument and 0, and routes the outcome to one of
     * three callbacks. Each callback first re-enables the main view, clears loading and empties
     * the shared session, so the progress dialog from startLoading is gone before anything else is
     * queued.
     */
    private void loadCards()
    {
        StyleListener listener;

        listener = new StyleListener() {

            @Override
            public void load(ApiResponse error) {
                mainView.setEnabled(true);
                loading = false;

                // This unwinds the session to the PROGRESS entry that startLoading queued, then
                // pops whatever remains, before a new dialog is added.
                getSharedSession().popTo("PROGRESS");
                getSharedSession().popAll();
                // After an error, pushPending is true, so a later handlePush can still show a
                // stored push.
                pushPending = true;

                // The retry button restarts the whole sequence: a new progress dialog, a disabled
                // view and a new request.
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        startLoading();
                    }
                };

                showErrorDialog(alertDialog, error, positiveListener, true);
            }

            @Override
            public void invalidate()
            {
                mainView.setEnabled(true);
                loading = false;

                getSharedSession().popTo("PROGRESS");
                getSharedSession().popAll();

                // An invalidate result only shows the update dialog. The grid and pushPending are
                // left as they were.
                showUpdateDialog(alertDialog);
            }

            @Override
            public void layout(CardListResponse data)
            {
                mainView.setEnabled(true);
                loading = false;
                // cardData must be assigned before refreshCards, because every card accessor reads
                // it.
                cardData = data;

                getSharedSession().popTo("PROGRESS");
                getSharedSession().popAll();
                refreshCards();

                // Set before the dialog, which keeps it false while it is up, so that handlePush
                // does not stack a second one.
                pushPending = true;
                showPushDialog();
            }
        };

        cardRepository.loadByArray(getContext(), null, 0, listener);
    }

    /**
     * Opens the screen named by the stored push label, and uses the stored push url as its id. A
     * label matching no case opens nothing. The topic, information and coupon cases pass url to
     * Integer.parseInt, which throws NumberFormatException unless it is numeric.
     */
    private void openTopTarget()
    {

        TextProvider textProvider = TextProvider.getInstance();
        SettingsManager settingsManager;
        settingsManager = SettingsManager.getInstance();
        SlidingMenuFragment fragment;
        TopicManager topic = TopicManager.getInstance();
        CouponManager coupon = CouponManager.getInstance();

        switch (settingsManager.label) {
            case "topic":
                // Example: a url of "12" gives the WEB-03 URL followed by 12, and 12 also becomes
                // the sort index and the id marked as read.
                String uri = UrlManager.getInstance().getUrlById("WEB-03").getUrl() + settingsManager.url;

                fragment = new TopicWebViewFragment();
                ((TopicWebViewFragment) fragment).setPageUrlAndReferer(uri, textProvider.getText(13) + settingsManager.url);

                topic.sortIndex = Integer.parseInt(settingsManager.url);

                // The filter and topic indexes reset to 0, so the topic screen opens at its first
                // filter and topic.
                topic.filterIndex = 0;
                topic.topicIndex = 0;
                ((TopicWebViewFragment) fragment).setTopicState(topic.sortIndex, topic.filterIndex, topic.topicIndex);
                topic.getTopics().markReadById(Integer.parseInt(settingsManager.url));
                getRouter().addFragmentInternal(fragment, true, true, "WEB_TOPICS_SCREEN");

                break;

            case "information":
                String page = UrlManager.getInstance().getUrlById("WEB-09").getUrl() + settingsManager.url;
                fragment = new WebPageFragment();
                ((WebPageFragment) fragment).setInfoPage(page, textProvider.getText(13) + settingsManager.url);
                topic.getTopics().markReadById(Integer.parseInt(settingsManager.url));

                getRouter().addFragmentInternal(fragment, true, true, "WEB_INFO_SCREEN");
                break;
            // The store case ignores url and opens a new store list screen.
            case "store":

                fragment = new StoresFragment();
                getRouter().addFragmentInternal(fragment, true, false, "STORE_TOP_SCREEN");

                break;
            case "coupon":

                // Example: a url of "5" gives the WEB-08 URL followed by "5/0".
                String url = UrlManager.getInstance().getUrlById("WEB-08").getUrl() + settingsManager.url + "/0";

                CouponWebFragment couponFragment = new CouponWebFragment();

                couponFragment.setUrlAndReferer(url, textProvider.getText(13) + settingsManager.url);

                // The coupon manager keeps the keyword, offset 0 and limit 0, and the same values
                // go to the fragment, so both agree on the page state.
                coupon.keyword = String.valueOf(settingsManager.url);
                coupon.offset = 0;
                coupon.limit = 0;

                couponFragment.setPageArgs(coupon.keyword, String.valueOf(0), coupon.offset, coupon.limit);
                topic.getTopics().markReadById(Integer.parseInt(settingsManager.url));

                getRouter().addFragmentInternal(couponFragment, true, true, "WEB_COUPON_SCREEN");

                break;

        }
    }


    /**
     * Registers this fragment for the footer tabs and for the list tab button; onClick turns a
     * click on that button into a MileFragment screen.
     */
    private void setupListTab(View view)
    {
        setTabClickListeners(view, this);

        LinearLayout tabButton;
        tabButton = (LinearLayout) view.findViewById(R.id.listtabButton);
        tabButton.setOnClickListener(this);
    }

    /**
     * pushPending true lets handlePush open this dialog. It stays false while the dialog is up,
     * and both buttons set it back. An empty note leaves nothing to show and only sets the flag.
     */
    private void showPushDialog(){

        SettingsManager settingsManager;
        settingsManager = SettingsManager.getInstance();

        if (TextUtils.isEmpty(settingsManager.note)) {

            pushPending = true;
            return;
        }

        pushPending = false;

        String lText = "";
        String rText = "閉じる";
        String title = "PUSH通知";

        // The left button text "OK" is set only when both a label and a url exist, which
        // openTopTarget needs in order to route. Otherwise the text stays empty.
        if (!TextUtils.isEmpty(settingsManager.label) && !TextUtils.isEmpty(settingsManager.url)) {

            lText = "OK";
        }

        // The note only decides whether a dialog is shown; the message shown is the stored body.
        OneTextTwoButtonDialog dialog = OneTextTwoButtonDialog.newInstance(title, settingsManager.body, lText, rText, "");

        View.OnClickListener positiveListener;
        positiveListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                mainView.setEnabled(true);

                getSharedSession().popTo("PUSH");
                openTopTarget();

                pushPending = true;

                // openTopTarget runs before clearPushInfo because it reads the label and url that
                // clearPushInfo empties.
                clearPushInfo();
            }
        };

        View.OnClickListener negativeListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                mainView.setEnabled(true);
                getSharedSession().popTo("PUSH");

                pushPending = true;

                clearPushInfo();
            }
        };

        dialog.setButtonListeners(positiveListener, negativeListener);

        // The dialog is queued under the PUSH key, and both button listeners pop the session back
        // to that key.
        getSharedSession().enqueue(dialog).pushPending("PUSH");
    }

    /**
     * Disables the main view so that onClick ignores taps during the load, and queues a progress
     * dialog under PROGRESS. Each loadCards callback undoes both steps.
     */
    private void startLoading()
    {
        mainView.setEnabled(false);
        getSharedSession().enqueue(new ProgressDialog()).pushPending("PROGRESS");

        loading = true;

        loadCards();
    }

    /**
     * Once the payload is emptied, the consumed push is not offered again, because showPushDialog
     * returns early on an empty note.
     */
    private void clearPushInfo(){

        final SettingsManager settings = SettingsManager.getInstance();

        // The stored push payload is cleared whatever the outcome of the request
        settings.fetchSettings(getContext(), new RefreshListener() {
            @Override
            public void refresh(ApiResponse error) {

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
            public void invalidate()
            {
                settings.body = "";
                settings.label = "";
                settings.url = "";
                settings.note = "";
            }
        });

    }

    /**
     * MenuRouter.navigate handles the request and returns an action code. Only code 14 is acted on
     * here, by showing the exit dialog; other codes are ignored.
     */
    @Override
    protected void onMenuItemSelected(int request) {

        int action = MenuRouter.navigate(getContext(), this, request, Activity.RESULT_OK);

        switch (action) {
            case 14:
                showExitDialog(alertDialog);
                break;
        }
    }

    /**
     * Menu mode 1 and selected tab 1 are set before inflating. All view wiring happens in
     * onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setMenuMode(1);
        setSelectedTab(1);
        View view = inflater.inflate(R.layout.activity_cards_list_view, container, false);

        return view;
    }

    @Override
    public void onPause() {

        super.onPause();

        // Once set, resumeRequested stays true, so every later onResume pushes the passcode resume
        // screen.
        resumeRequested = true;

        // Pairs with the resume call in onResume, which runs once onPause has set resumeRequested.
        getSharedSession().pause();
    }

    /**
     * Opens the tapped card's page inside a passcode screen. The adapter built over the current
     * card list supplies the URL for the position, and that URL goes under WEB_PAGE_URL with
     * cardsData set to true.
     */
    @Override
    public void onItemClick(View view, int position) {

        Fragment fragment;

        fragment = new PasscodeErrorFragment2();

        ((PasscodeErrorFragment2) fragment).selectedTab = 1;

        Bundle args = new Bundle();
        args.putBoolean("cardsData", true);
        args.putString("WEB_PAGE_URL", cardAdapter.getCardUrl(position));

        // An IllegalStateException from setArguments is ignored, and the screen is still added.
        try {
            fragment.setArguments(args);
        }  catch (IllegalStateException e) {

        }

        getRouter().addFragmentInternal(fragment, true, false, "WEB_MENU_SCREEN");
    }

    /**
     * A null key becomes an empty string. Otherwise string concatenation in refreshCards would
     * append the text "null" to the WEB-06 URL.
     */
    public String getCardAccessKey(int position)
    {
        String value  = cardData.getCardAccessKey(position);

        if (value == null) {
            return "";
        }

        return value;
    }

    /**
     * The value is passed through unchanged, and cardData must already be loaded.
     */
    public int getCardType(int position)
    {
        return cardData.getCardType(position);
    }

    @Override
    public void onResume() {

        super.onResume();

        // This is false on the first resume after creation, because only onPause sets
        // resumeRequested, so no passcode screen appears then.
        if (resumeRequested) {

            Bundle args = new Bundle();

            Fragment passcodeFragment = new PasscodeErrorFragment2();

            args.putBoolean("cards", true);

            try {
                passcodeFragment.setArguments(args);
            } catch (IllegalStateException e) {

            }

            getRouter().addFragmentInternal(passcodeFragment, true, false, "PASSCODE_RESUME_SCREEN");
            getSharedSession().resume();
        }
    }

    /**
     * A null image URL becomes an empty string, the same value the add-card entry uses.
     */
    public String getCardImageUrl(int position)
    {
        String value = cardData.getImageUrl(position);

        if (value == null) {
            return "";
        }

        return value;
    }

    /**
     * A null name becomes an empty string.
     */
    public String getCardName(int position)
    {
        String value = cardData.getName(position);

        if (value == null) {
            return "";
        }

        return value;
    }

    /**
     * This throws NullPointerException if it is called before the first successful load assigns
     * cardData.
     */
    public int getCardCount()
    {
        return cardData.getCount();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Any load error hides the banner view. Both the request-based callback and the older
        // code-based callback do the same thing.
        WebViewClient webClient = new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

                webView.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                webView.setVisibility(View.GONE);
            }

            // Returning true cancels every navigation, so the banner page never leaves its own
            // page; only app-scheme links can have an effect.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                Uri uri = request.getUrl();

                handleAppUri(uri);

                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);

                handleAppUri(uri);

                return true;
            }

            // Only app-scheme links are handled; action 18 opens the given url externally
            private void handleAppUri(Uri uri) {

                if(getActivity() == null)
                {
                    return;
                }

                if(!isAdded()) {
                    return;
                }

                if (!uri.getScheme().equals("pridatia-app")) {
                    return;
                }

                // A missing or non-numeric action is no action: the link opens nothing.
                int action;
                try {
                    action = Integer.parseInt(uri.getQueryParameter("action"));
                } catch (NumberFormatException e) {
                    return;
                }

                if (action == 18) {

                    // A missing or empty url opens nothing.
                    String value = uri.getQueryParameter("url");

                    if (value == null || value.length() == 0) {
                        return;
                    }

                    Uri link = Uri.parse(value);

                    Intent intent = new Intent(Intent.ACTION_VIEW, link);

                    // Example: an app-scheme link with action=18 and url set to a web address
                    // hands that address to an ACTION_VIEW intent, which the system routes to an
                    // app that can open it.
                    getContext().startActivity(intent);
                }
            }
        };

        webView = (ExtendWebView) view.findViewById(R.id.content_web);
        webView.setWebViewClient(webClient);

        // The banner page path is appended to the app_url string resource.
        String url = getString(R.string.app_url) + "documents/banner/index.html";
        webView.loadUrl(url);

        setNavigating(false);

        RelativeLayout container = (RelativeLayout) view.findViewById(R.id.mainview);
        mainView = container;

        tracker = new StoreHolder();
        // This colors the activity's container, which lies outside this fragment's own layout.
        View topContainer = getActivity().findViewById(R.id.container);
        topContainer.setBackgroundResource(R.color.store_mode_background);

        cardRepository = ListingManager.getInstance();

        cardChecker = new ClickHandler();

        HeaderView header = view.findViewById(R.id.header);

        bindHeader(header);

        cardsShown = false;

        scrollOffset = 0;
        pendingRefresh = false;
        listReady = false;
        cardTapped  = false;
        needsRefresh = false;
        tappedIndex = 0;
        selectedIndex = 1;
        loading = false;

        cardGrid = (RecyclerView) view.findViewById(R.id.GridView);

        // The grid lays cards out two per row.
        cardGrid.setLayoutManager(new GridLayoutManager(getContext(), 2));

        // The first adapter wraps the still-empty list; refreshCards replaces it after the load.
        if(getActivity() != null) {
            cardAdapter = new CardsAdapter(getActivity(), this.cards, this);
        }

        cardGrid.setAdapter(cardAdapter);

        // A tap only records cardTapped and tappedIndex. Opening a card goes through onItemClick,
        // because this fragment is the adapter's click listener.
        RecyclerTapListener touchListener = new RecyclerTapListener(getActivity(), new RecyclerTapListener.TapCallback() {

            @Override
            public void onTap(View view, int position)
            {

                cardTapped = true;
                tappedIndex = position;
            }

        });

        cardGrid.addOnItemTouchListener(touchListener);

        // loaded is a field of the fragment instance, so when the view is recreated on the same
        // instance, the cards are not requested again.
        if (!loaded) {
            startLoading();
            loaded = true;
        }

        setupListTab(view);
        visible = false;

    }

    /**
     * Shows the push dialog only while pushPending is true, and returns false in every case.
     */
    @Override
    public boolean handlePush(SettingsManager settings)
    {
        if(pushPending) {

            showPushDialog();

        }

        return false;
    }

    /**
     * Clicks are ignored while any shared-session entry is queued, while loading keeps the main
     * view disabled, or during navigation.
     */
    @Override
    public void onClick(final View v) {

        if (getSharedSession().size() > 0) {
            return;
        }

        if(!mainView.isEnabled()) {
            return;
        }

        if (isNavigating()) {
            return;
        }

        // After the list tab adds a MileFragment screen, the click still falls through to
        // onFooterClick like any other tab.
        if (v.getId() == R.id.listtabButton) {

            MileFragment mile = new MileFragment();
            getRouter().addFragmentInternal(mile, true, false, "MILE_TOP_SCREEN");
        }

        super.onFooterClick(v, cardChecker, alertDialog);
    }

    /**
     * When the superclass does not consume back, the router pops to PASSCODE_SCREEN, so this
     * method always reports back as handled.
     */
    @Override
    public boolean handleBackPress()
    {
        if (super.handleBackPress()) {
            return true;
        }

        getRouter().popToScreen("PASSCODE_SCREEN");

        return true;

    }
}
