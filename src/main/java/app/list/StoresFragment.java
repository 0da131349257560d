/*
 * Shows stores in a ViewPager of two StoreFragment pages under a styled tab strip, with footer
 * tabs and a push-notification dialog. onViewCreated builds the pager, gives each page the main
 * view, styles the tabs, and then offers any stored push through showPushDialog. The pushHandled
 * flag gates later handlePush calls so that only one push dialog is queued at a time. onCardAction
 * updates a card on page 0 and adjusts that page's count, then reloads page 1. refreshPages
 * empties both pages' shared sessions when some footer tabs are clicked.
 */
package app.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.view.CustomPageSlidingTabStrip;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import app.callback.CouponClickListener;
import app.dialog.OneTextTwoButtonDialog;
import app.handler.ClickHandler;
import jp.co.kintetsudept.app.kintetsudept.R;
import jp.pridatia.app.Core.Views.HeaderView;
import app.listener.RefreshListener;
import app.managers.CouponManager;
import app.managers.SettingsManager;
import app.managers.TextProvider;
import app.managers.TopicManager;
import app.managers.UrlManager;
import app.coupon.model.ApiResponse;
import app.coupon.model.Ticket;
import app.state.LoadState;
import app.web.helpers.StoreHolder;
import app.web.CouponWebFragment;
import app.web.SlidingMenuFragment;
import app.web.TopicWebViewFragment;
import app.web.WebPageFragment;

public class StoresFragment extends SlidingMenuFragment implements View.OnClickListener, CouponClickListener {

    ViewPager viewPager;
    CustomPageSlidingTabStrip tabStrip;
    CouponPagerAdapter pagerAdapter;
    public AlertDialog alertDialog;
    private RelativeLayout mainView;
    private ArrayList<Ticket> items = new ArrayList<Ticket>();
    private int selectedPage;
    private ClickHandler cardChecker;
    private int tabIndex;
    private boolean resumed2;

    private RecyclerView recyclerView;


    private boolean dataLoaded;
    private int scrollOffset;
    private boolean loading;
    private boolean pushShown;
    private boolean refreshing;
    private boolean pendingRefresh;
    private LoadState pendingRequest = null;
    private boolean needsRefresh = false;
    private StoreHolder tracker;
    boolean pushHandled = false;
    private boolean tabsReady;
    private boolean visible;

    /**
     * Fetches the pages at index 0 and 1 through instantiateItem and empties each one's shared
     * session. Before an adapter is set, it does nothing.
     */
    private void refreshPages()
    {
        if (viewPager.getAdapter() == null) {
            return;
        }

        StoreFragment item =  (StoreFragment) viewPager.getAdapter().instantiateItem(viewPager, 0);

        item.getSharedSession().popAll();

        item =  (StoreFragment) viewPager.getAdapter().instantiateItem(viewPager, 1);

        item.getSharedSession().popAll();

    }
    /**
     * Opens the screen for the stored push label and uses the stored url as its id; a label
     * matching no case does nothing. The topic, information and coupon cases need a numeric url,
     * because Integer.parseInt throws on anything else.
     */
    private void openTopicTarget()
    {

        TextProvider textProvider = TextProvider.getInstance();
        SettingsManager settingsManager;
        settingsManager = SettingsManager.getInstance();
        SlidingMenuFragment fragment;
        TopicManager topic = TopicManager.getInstance();
        CouponManager coupon = CouponManager.getInstance();

        switch (settingsManager.label) {
            case "topic":
                String uri = UrlManager.getInstance().getUrlById("WEB-03").getUrl() + settingsManager.url;

                fragment = new TopicWebViewFragment();
                ((TopicWebViewFragment) fragment).setPageUrlAndReferer(uri, textProvider.getText(13) + settingsManager.url);

                // Example: a url of "7" opens the WEB-03 URL followed by 7, and 7 becomes the sort
                // index with the filter and topic indexes at 0.
                topic.sortIndex = Integer.parseInt(settingsManager.url);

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
                ((WebPageFragment) fragment).setInfoId(Integer.parseInt(settingsManager.url));
                topic.getTopics().markReadById(Integer.parseInt(settingsManager.url));

                getRouter().addFragmentInternal(fragment, true, true, "WEB_INFO_SCREEN");
                break;
            case "store":


                // The store label pushes a new StoresFragment screen on top of this one.
                fragment = new StoresFragment();
                getRouter().addFragmentInternal(fragment, true, false, "STORE_TOP_SCREEN");

                break;
            case "coupon":

                // Example: a url of "5" gives the WEB-08 URL followed by "5/0", and "5" also
                // becomes the coupon keyword.
                String url = UrlManager.getInstance().getUrlById("WEB-08").getUrl() + settingsManager.url + "/0";

                CouponWebFragment couponFragment = new CouponWebFragment();

                couponFragment.setUrlAndReferer(url, textProvider.getText(13) + settingsManager.url);

                coupon.keyword = String.valueOf(settingsManager.url);
                coupon.offset = 0;
                coupon.limit = 0;

                couponFragment.setPageArgs(coupon.keyword, String.valueOf(0), coupon.offset, coupon.limit);
                topic.getTopics().markReadById(Integer.parseInt(settingsManager.url));

                getRouter().addFragmentInternal(couponFragment, true, true, "WEB_COUPON_SCREEN");

                break;
        }
    }
    private void setupHeader(View view) {
        setTabClickListeners(view, this);
    }

    /**
     * No dialog is shown and pushHandled is left unchanged when getActivity() is null or isAdded() is false. An
     * empty note marks the push handled so handlePush keeps checking later deliveries.
     */
    private void showPushDialog(){

        if (getActivity() == null) {

            return;
        }

        if (!isAdded()) {
            return;
        }

        SettingsManager settingsManager = SettingsManager.getInstance();

        if (TextUtils.isEmpty(settingsManager.note)) {
            pushHandled = true;
            return;
        }
        // While the dialog is up, pushHandled stays false so handlePush does not stack a second
        // one. Both buttons set it back to true.
        pushHandled = false;

        String lText = "";
        String rText = "閉じる";
        String title = "PUSH通知";

        // The left "OK" button text is set only when both a label and a url exist, which
        // openTopicTarget needs to choose and build a screen.
        if (!TextUtils.isEmpty(settingsManager.label) && !TextUtils.isEmpty(settingsManager.url)) {

            lText = "OK";

        }

        OneTextTwoButtonDialog dialog = OneTextTwoButtonDialog.newInstance(title, settingsManager.body, lText, rText, "");

        View.OnClickListener positiveListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainView.setEnabled(true);
                getSharedSession().popTo("PUSH");

                // openTopicTarget runs before clearPushInfo because it reads the label and url
                // that clearPushInfo empties.
                openTopicTarget();

                pushHandled = true;
                clearPushInfo();
            }
        };

        View.OnClickListener negativeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainView.setEnabled(true);
                getSharedSession().popTo("PUSH");

                pushHandled = true;

                clearPushInfo();
            }
        };

        dialog.setButtonListeners(positiveListener, negativeListener);

        // The dialog is queued under the PUSH key, and both button listeners pop the session back
        // to that key.
        getSharedSession().enqueue(dialog).pushPending("PUSH");
    }

    /**
     * Requests fresh settings and empties body, label, url and note in every callback. After that,
     * showPushDialog finds an empty note and shows nothing for the same push again.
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
     * The router handles the request and returns an action code. Only code 14 leads to the exit
     * dialog here.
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Menu mode 1 and selected tab 3 are set before inflating; the views are wired in
        // onViewCreated.
        setMenuMode(1);
        setSelectedTab(3);

        View view = inflater.inflate(R.layout.activity_stores_view, container, false);

        return view;

    }

    /**
     * Drops the reference to the destroyed layout; onViewCreated assigns it again when a new view
     * is built.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        mainView = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Each pause of the fragment pauses the shared session, and onResume resumes it every
        // time.
        getSharedSession().pause();
    }

    /**
     * Tapping an item has no effect here; card actions arrive through onCardAction.
     */
    @Override
    public void onItemClick(final View view, int position) {

    }

    @Override
    public void onResume() {
        super.onResume();

        getSharedSession().resume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {

        super.onViewCreated(view, savedInstanceState);
        setNavigating(false);

        RelativeLayout container = (RelativeLayout) view.findViewById(R.id.mainview);
        mainView = container;

        tracker = new StoreHolder();

        cardChecker = new ClickHandler();

        View topContainer = getActivity().findViewById(R.id.container);

        topContainer.setBackgroundResource(R.color.store_mode_background);

        HeaderView header = view.findViewById(R.id.header);
        bindHeader(header);

        // These fields are reset each time a view is created, so a recreated view starts from the
        // same state.
        loading = false;
        selectedPage = 0;
        refreshing = false;
        dataLoaded = false;
        pushShown = false;

        pendingRefresh = false;
        scrollOffset = 0;
        tabIndex = 1;
        resumed2 = false;

        viewPager = view.findViewById(R.id.pager);
        // A limit of 4 on each side covers both pages, so neither page is released while the user
        // switches tabs.
        viewPager.setOffscreenPageLimit(4);
        pagerAdapter = new CouponPagerAdapter(getChildFragmentManager(), this);

        // Each tab is described by a LinkItem with a title and rank 4, and pages follow the order
        // the tabs are added.
        LinkItem item = new LinkItem();
        item.title = "全体";
        item.rank = 4;

        pagerAdapter.addTab(item);

        item = new LinkItem();
        item.title = "お気に入り店舗";
        item.rank = 4;

        pagerAdapter.addTab(item);

        viewPager.setAdapter(pagerAdapter);

        mainView.setEnabled(true);

        // Each page is handed this fragment's main view right after the adapter is set.
        for(int i = 0; i < viewPager.getAdapter().getCount(); i++) {

            StoreFragment fragment = (StoreFragment) viewPager.getAdapter().instantiateItem(viewPager, i);

            fragment.setActionLayout(mainView);
        }

        tabStrip = view.findViewById(R.id.tabs);
        Resources resource = getResources();

        tabStrip.setBackgroundColor(resource.getColor(R.color.background_color));
        tabStrip.setDividerColor(0xFF5894C7);
        tabStrip.setIndicatorColor(0xFF5894C7);
        tabStrip.setTextColor(0xFF5894C7);

        tabStrip.setTextColor(0xC3C3C3C3);
        tabStrip.setSelectedTextColor(0xFF5894C7);

        // 14dp converted to pixels
        int textSize = (int) (14 * getContext().getResources().getDisplayMetrics().density + 0.5f);

        // Example: at density 3.0, 14 × 3 + 0.5 = 42.5, which the int cast truncates to 42 px. The
        // added 0.5 makes the cast round to the nearest pixel.
        tabStrip.setTextSize(textSize);
        tabStrip.setViewPager(viewPager);

        // Drag flags 3 are ItemTouchHelper.UP | DOWN, and swipe flags 0 disable swiping. onMove accepts
        // every move.
        ItemTouchHelper touchHelper = new ItemTouchHelper(
                new ItemTouchHelper.SimpleCallback(3, 0) {

                    @Override
                    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                     RecyclerView.ViewHolder target) {

                        return true;
                    }

                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {

                    }

                    @Override
                    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
                    {
                        super.clearView(recyclerView, viewHolder);

                        // notifyDataSetChanged() is called only when the field's recycler view has an adapter.
                        CardsAdapter adapter = (CardsAdapter) StoresFragment.this.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                });

        touchHelper.attachToRecyclerView(recyclerView);

        setupHeader(view);

        // Set before the dialog, which keeps it false while it is up, so that handlePush does not
        // stack a second one.
        pushHandled = true;
        // If no note is stored, showPushDialog leaves pushHandled true and queues nothing.
        showPushDialog();

        // These flags are reset after the push dialog has been offered.
        tabsReady= false;
        visible = false;
    }

    /**
     * Shows the push dialog only while pushHandled is true, and returns false in every case.
     */
    @Override
    public boolean handlePush(SettingsManager settings)
    {
        if (pushHandled) {

            showPushDialog();
        }

        return false;
    }

    /**
     * If the router already holds the topics base screen, its state is reset before the store
     * pages are updated.
     */
    @Override
    public void onCardAction(View view, int position, final int storeId, final int mode, final int extra)
    {
        TopicsFragment fragment = new TopicsFragment();
        String key = "TOPICS_TOP_BASE_SCREEN";

        if (getRouter().hasScreen(key)) {

            TopicsFragment fragmentPage = (TopicsFragment) getRouter().findFragment(fragment);

            fragmentPage.resetState();
        }

        if(viewPager == null)
        {
            return;
        }

        viewPager.getCurrentItem();

        if(viewPager.getAdapter() == null) {
            return;
        }

        StoreFragment frame = (StoreFragment) viewPager.getAdapter().instantiateItem(viewPager, 0);

        // The card for storeId on page 0 gets the mode and extra. Mode 1 adds one to the page's
        // cardCount and any other mode subtracts one, so a count of 5 becomes 6 for mode 1 and 4
        // for mode 0.
        frame.updateCard(storeId, mode, extra);

        int count = frame.cardCount;

        if (mode == 1) {

            count += 1;

        } else {

            count -= 1;
        }

        frame.cardCount = count;

        // Page 1 is reloaded after page 0 changes, so it picks up the changed card.
        frame = (StoreFragment) viewPager.getAdapter().instantiateItem(viewPager, 1);
        frame.reload();
    }

    @Override
    public void onItemSelected(View container, int index)
    {
    }

    @Override
    public void onClick(final View v) {

        // Clicks are ignored while any shared-session entry is queued, while the main view is
        // disabled, or during navigation.
        if (getSharedSession().size() > 0) {
            return;
        }

        if(!mainView.isEnabled()) {
            return;
        }

        if (isNavigating()) {
            return;
        }

        // The home and coupons tabs empty both pages' sessions and then still go through
        // onFooterClick.
        if (v.getId() == R.id.home) {

        refreshPages();

        }

        // The cards tab refreshes the pages only when the passcode store is not locked.
        if (v.getId() == R.id.cards) {

            boolean locked = cardChecker.isLocked(getContext());

            if (!locked) {

                refreshPages();
            }
        }

        if (v.getId() == R.id.coupons) {

            refreshPages();
        }

        // The store tab only empties this fragment's shared session and returns, so onFooterClick
        // is never reached for it.
        if (v.getId() == R.id.store) {

            getSharedSession().popAll();

            return;
        }

        super.onFooterClick(v, cardChecker, alertDialog);
    }
}
