/*
 * Shows notices in a ViewPager with four tabs, each page an ItemListFragment, below a header that
 * shows the unread count. View creation builds the pager, tabs and listeners once per fragment
 * instance and tries to show a push notice dialog, which handlePush retries while settings have no
 * note. The read-all button locks input, shows a progress dialog and fetches news; on success
 * every item is marked read in the stores and in each page's adapter and the header count drops to
 * zero. Tapping a notice updates the count, refreshes that item in all pages and opens a web
 * screen chosen by its type. Dialogs go into the shared session under tags, and taps are ignored
 * while any are queued.
 */
package app.list;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.core.view.CustomPageSlidingTabStrip;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Arrays;

import app.handler.ClickHandler;
import app.callback.ItemClickListener;
import app.coupon.model.ApiResponse;
import app.coupon.model.StationInfo;
import app.dialog.OneTextTwoButtonDialog;
import app.dialog.ProgressDialog;
import app.listener.HoldListener;
import app.listener.RefreshListener;
import app.managers.InformationManager;
import app.managers.SettingsManager;
import app.managers.TextProvider;
import app.managers.TopicManager;
import app.managers.CouponManager;
import app.managers.UrlManager;
import app.navigation.FragmentNavigator;
import app.state.LoadState;
import app.web.CouponWebFragment;
import app.web.SlidingMenuFragment;
import app.web.TopicWebViewFragment;
import app.web.WebPageFragment;
import app.web.helpers.StoreHolder;
import jp.co.kintetsudept.app.kintetsudept.R;
import jp.pridatia.app.Core.Views.HeaderView;

public class NoticeListFragment extends SlidingMenuFragment implements View.OnClickListener, ItemClickListener {
    /**
     * View used as an input gate: readAll disables it while waiting for the server, and
     * onClick ignores taps until it is enabled again.
     */
    private RelativeLayout mainView;
    /**
     * Passed to the base-class exit, error and update dialog helpers.
     */
    public AlertDialog dialog;
    CustomPageSlidingTabStrip tabStrip;
    TopicManager dataStore;
    InformationManager notificationStore;
    ViewPager pager;
    HeaderView headerView;
    private ClickHandler navHelper;
    private FragmentNavigator navigator;
    private ArrayList<StationInfo> stations = new ArrayList<>();
    private boolean loaded;
    private int pageCount;
    private boolean fromPush;
    private boolean pendingRefresh;
    private boolean errorShown;
    private boolean pendingDialog;
    private StoreHolder storeHolder;
    private int selectedTab;
    private int initialIndex;
    private LoadState loadState = null;
    private boolean headerReady;
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * True while a push notice still has to be shown: set before the first try, kept when settings
     * have no note, cleared once the dialog is queued, and set again after either button closes
     * it.
     */
    boolean pushPending = false;
    CouponPagerAdapter pagerAdapter;
    /**
     * Moved by the page listener; its value is appended to the referer text when a notice is
     * opened.
     */
    private int currentPosition = 0;
    private int previousPosition = 0;
    /**
     * Set when a drag starts (state 1) and cleared when the pager goes idle (state 0), at which
     * point previousPosition catches up with currentPosition.
     */
    boolean pageSettling = false;
    /**
     * True from the start of readAll until one of its three fetch callbacks runs.
     */
    private boolean reading;
    private boolean dirty = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setMenuMode(1);
        return inflater.inflate(R.layout.activity_informations_list_view, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The shared session is paused here and resumed in onResume; the two calls must stay paired.
        getSharedSession().pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        getSharedSession().resume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Navigation flag reset so onClick accepts taps on a freshly created view.
        setNavigating(false);
        mainView = (RelativeLayout) view.findViewById(R.id.mainview);
        this.storeHolder = new StoreHolder();
        this.navHelper = new ClickHandler();
        // Changes the background of the activity's container, not only this fragment's view.
        getActivity().findViewById(R.id.container).setBackgroundResource(R.color.store_mode_background);
        this.notificationStore = InformationManager.getInstance();
        this.navigator = new FragmentNavigator(R.id.container, getParentFragmentManager());
        this.headerView = view.findViewById(R.id.header);
        this.bindHeader(this.headerView);
        this.headerView.setReloadButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        this.dataStore = TopicManager.getInstance();
        // Per-view flags are reset on each view creation because the fragment instance and its
        // fields can outlive its view.
        this.loaded = false;
        this.pageCount = 0;
        this.fromPush = false;
        this.pendingRefresh = false;
        this.errorShown = false;
        this.pendingDialog = false;
        this.selectedTab = 0;
        this.initialIndex = 1;
        this.reading = false;
        this.pager = (ViewPager) view.findViewById(R.id.pager);
        // With four tabs and a limit of 4, the pager keeps every page alive once created rather
        // than destroying off-screen ones.
        this.pager.setOffscreenPageLimit(4);
        // Created once per fragment instance and reused when the view is recreated.
        if (this.pageChangeListener == null) {
            this.pageChangeListener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Saves the old page before moving currentPosition; swiping from tab 0 to tab
                    // 2 leaves previous 0 and current 2.
                    NoticeListFragment.this.previousPosition = NoticeListFragment.this.currentPosition;
                    NoticeListFragment.this.currentPosition = position;
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // Scroll state changes that arrive while the pager or its adapter is missing
                    // are ignored.
                    if (NoticeListFragment.this.pager == null) {
                        return;
                    }
                    if (NoticeListFragment.this.pager.getAdapter() == null) {
                        return;
                    }
                    switch (state) {
                        case 0:
                            if (!NoticeListFragment.this.pageSettling) {
                                return;
                            }
                            NoticeListFragment.this.previousPosition = NoticeListFragment.this.currentPosition;
                            NoticeListFragment.this.pageSettling = false;
                            return;
                        case 1:
                            NoticeListFragment.this.pageSettling = true;
                            return;
                        default:
                            return;
                    }
                }
            };
        }
        // Removes any listener already on the pager so that exactly one copy of this listener is
        // attached.
        this.pager.clearOnPageChangeListeners();
        this.pager.addOnPageChangeListener(this.pageChangeListener);
        // The adapter and its four tabs are built once per fragment instance; later views set the
        // same adapter, with its child fragments, on the new pager.
        if (this.pagerAdapter == null) {
            this.pagerAdapter = new CouponPagerAdapter(getChildFragmentManager(), this);
            LinkItem allItem = new LinkItem();
            allItem.title = "全て";
            allItem.rank = 5;
            this.pagerAdapter.addTab(allItem);
            LinkItem importantItem = new LinkItem();
            importantItem.title = "重要";
            importantItem.rank = 5;
            this.pagerAdapter.addTab(importantItem);
            LinkItem shopItem = new LinkItem();
            shopItem.title = "店舗";
            shopItem.rank = 5;
            this.pagerAdapter.addTab(shopItem);
            LinkItem systemItem = new LinkItem();
            systemItem.title = "システム";
            systemItem.rank = 5;
            this.pagerAdapter.addTab(systemItem);
        }
        this.pager.setAdapter(this.pagerAdapter);
        this.tabStrip = (CustomPageSlidingTabStrip) view.findViewById(R.id.tabs);
        this.tabStrip.setBackgroundColor(getResources().getColor(R.color.background_color));
        this.tabStrip.setDividerColor(-10971961);
        this.tabStrip.setIndicatorColor(-10971961);
        this.tabStrip.setTextColor(-10971961);
        this.tabStrip.setTextColor(-1010580541);
        this.tabStrip.setSelectedTextColor(-10971961);
        // 14dp converted to pixels
        this.tabStrip.setTextSize((int) (14 * getContext().getResources().getDisplayMetrics().density + 0.5F));
        this.tabStrip.setViewPager(this.pager);
        initViews(view);
        // Marked pending before the first attempt, so if the dialog cannot be shown yet,
        // handlePush tries again.
        this.pushPending = true;
        showPushDialog();
        this.headerReady = false;
    }

    @Override
    public boolean handlePush(SettingsManager settings) {
        // Retries the push dialog only while one is pending; the method returns false in every
        // case.
        if (this.pushPending) {
            showPushDialog();
        }
        return false;
    }

    @Override
    protected void onMenuItemSelected(int action) {
        // Passing -1 as the current item means no selection counts as a repeat; any number
        // MenuRouter handles is done inside it, so only 14 needs work here.
        if (MenuRouter.navigate(getContext(), this, action, -1) == 14) {
            showExitDialog(this.dialog);
        }
    }

    /**
     * Opens the screen named by the push settings' label, using the url field as an id appended to
     * a base URL and, for coupon, topic and information, parsed with Integer.parseInt, which
     * throws NumberFormatException on non-numeric text. For example, label "topic" with url "42"
     * opens the WEB-03 base followed by "42", sets sortIndex to 42 and marks topic 42 read. Any
     * other label does nothing.
     */
    private void openCategoryScreen() {
        TextProvider textProvider = TextProvider.getInstance();
        TopicManager dataStore = TopicManager.getInstance();
        CouponManager couponStore = CouponManager.getInstance();
        SettingsManager settingsStore = SettingsManager.getInstance();
        // A null label would throw here, since a switch on a String calls hashCode; clearPushData
        // resets it to the empty string, which goes to default.
        switch (settingsStore.label) {
            case "coupon": {
                String value = UrlManager.getInstance().getUrlById("WEB-08").getUrl();
                // Coupon URL is base plus id plus "/0", so url "7" gives the base followed by
                // "7/0".
                String _url = value + settingsStore.url + "/0";
                CouponWebFragment couponWebFragment = new CouponWebFragment();
                couponWebFragment.setUrlAndReferer(_url, textProvider.getText(13) + settingsStore.url);
                couponStore.keyword = String.valueOf(settingsStore.url);
                // Offset and limit are reset to 0 in the coupon store and passed on with the
                // keyword and "0".
                couponStore.offset = 0;
                couponStore.limit = 0;
                couponWebFragment.setPageArgs(couponStore.keyword, String.valueOf(0), couponStore.offset, couponStore.limit);
                dataStore.getTopics().markReadById(Integer.parseInt(settingsStore.url));
                getRouter().addFragmentInternal(couponWebFragment, true, true, "WEB_COUPON_SCREEN");
                return;
            }
            case "store": {
                StoresFragment storesFragment = new StoresFragment();
                getRouter().addFragmentInternal(storesFragment, true, false, "STORE_TOP_SCREEN");
                return;
            }
            case "topic": {
                String value1 = UrlManager.getInstance().getUrlById("WEB-03").getUrl();
                String _url = value1 + settingsStore.url;
                TopicWebViewFragment topicWebViewFragment = new TopicWebViewFragment();
                topicWebViewFragment.setPageUrlAndReferer(_url, textProvider.getText(13) + settingsStore.url);
                // The topic store takes the id as its sort index, with filter and topic indexes
                // reset to 0 to match the state given to the web screen.
                dataStore.sortIndex = Integer.parseInt(settingsStore.url);
                dataStore.filterIndex = 0;
                dataStore.topicIndex = 0;
                topicWebViewFragment.setTopicState(dataStore.sortIndex, 0, 0);
                dataStore.getTopics().markReadById(Integer.parseInt(settingsStore.url));
                getRouter().addFragmentInternal(topicWebViewFragment, true, true, "WEB_TOPICS_SCREEN");
                return;
            }
            case "information": {
                String urlPrefix = UrlManager.getInstance().getUrlById("WEB-09").getUrl();
                String _url = urlPrefix + settingsStore.url;
                WebPageFragment webPageFragment = new WebPageFragment();
                webPageFragment.setInfoPage(_url, textProvider.getText(13) + settingsStore.url);
                webPageFragment.setInfoId(Integer.parseInt(settingsStore.url));
                dataStore.getTopics().markReadById(Integer.parseInt(settingsStore.url));
                getRouter().addFragmentInternal(webPageFragment, true, true, "WEB_INFO_SCREEN");
                return;
            }
            default:
                return;
        }
    }

    private void initViews(View view) {
        // Footer tabs and the read-all button both route their taps to onClick.
        setTabClickListeners(view, this);
        ((Button) view.findViewById(R.id.read_all)).setOnClickListener(this);
    }

    private void showPushDialog() {
        // The dialog goes through this fragment's shared session, so nothing is shown while
        // detached and pushPending keeps its value.
        if (getActivity() != null) {
            if (isAdded()) {
                SettingsManager settingsStore = SettingsManager.getInstance();
                // With no note, the notice is treated as not ready; it stays pending so
                // handlePush can try again.
                if (TextUtils.isEmpty(settingsStore.note)) {
                    this.pushPending = true;
                    return;
                }
                this.pushPending = false;
                // The first button text is "OK" only when both label and url are set, which is
                // when openCategoryScreen has somewhere to go; otherwise it is the empty string.
                OneTextTwoButtonDialog btnDialog = OneTextTwoButtonDialog.newInstance("PUSH通知", settingsStore.body, (!TextUtils.isEmpty(settingsStore.label) && !TextUtils.isEmpty(settingsStore.url)) ? "OK" : "", "閉じる", "");
                btnDialog.setButtonListeners(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // openCategoryScreen must run before clearPushData, because it reads the
                        // label and url that clearPushData blanks.
                        NoticeListFragment.this.getSharedSession().popTo("PUSH");
                        NoticeListFragment.this.openCategoryScreen();
                        // Marked pending again, so a later handlePush calls showPushDialog, which
                        // queues nothing once the note has been blanked.
                        NoticeListFragment.this.pushPending = true;
                        NoticeListFragment.this.clearPushData();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NoticeListFragment.this.getSharedSession().popTo("PUSH");
                        NoticeListFragment.this.pushPending = true;
                        NoticeListFragment.this.clearPushData();
                    }
                });
                // Queued under "PUSH", the tag both button listeners pop.
                getSharedSession().enqueue(btnDialog).pushPending("PUSH");
            }
        }
    }

    private void readAll() {
        if (getActivity() != null) {
            if (isAdded()) {
                // Disabling mainView makes onClick drop taps; each of the three callbacks enables
                // it again and clears reading.
                mainView.setEnabled(false);
                // Queued under "PROGRESS"; every callback pops it by tag and then calls popAll to
                // clear anything else queued.
                getSharedSession().enqueue(new ProgressDialog()).pushPending("PROGRESS");
                this.reading = true;
                this.notificationStore.fetchNews(getContext(), new HoldListener() {
                    @Override
                    public void hold(ApiResponse info) {
                        NoticeListFragment.this.mainView.setEnabled(true);
                        NoticeListFragment.this.reading = false;
                        NoticeListFragment.this.getSharedSession().popTo("PROGRESS");
                        NoticeListFragment.this.getSharedSession().popAll();
                        // Failure path: the error dialog's button calls readAll again, restarting
                        // the whole sequence with input locked.
                        NoticeListFragment.this.showErrorDialog(NoticeListFragment.this.dialog, info, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                NoticeListFragment.this.readAll();
                            }
                        }, true);
                    }

                    @Override
                    public void release() {
                        NoticeListFragment.this.mainView.setEnabled(true);
                        NoticeListFragment.this.reading = false;
                        NoticeListFragment.this.getSharedSession().popTo("PROGRESS");
                        NoticeListFragment.this.getSharedSession().popAll();
                        // Success path: topics are marked read first; with a null pager only this
                        // store change happens and the header is not updated.
                        TopicManager.getInstance().getTopics().markAllRead();
                        if (NoticeListFragment.this.pager != null) {
                            int index = NoticeListFragment.this.pager.getCurrentItem();
                            for (int i = 0; i < NoticeListFragment.this.pager.getAdapter().getCount(); i++) {
                                ItemListFragment fragment = (ItemListFragment) NoticeListFragment.this.pager.getAdapter().instantiateItem(NoticeListFragment.this.pager, i);
                                // Pages and information groups are matched by index, so page 1
                                // walks getAnnounceCount(1) entries and sets each read state to 1.
                                for (int j = 0; j < NoticeListFragment.this.notificationStore.getInformation().getAnnounceCount(i); j++) {
                                    NoticeListFragment.this.notificationStore.getInformation().setReadState(i, j, 1);
                                }
                                int j2 = 0;
                                while (j2 < fragment.getAdapter().getItemCount()) {
                                    // Rows on screen have a bound holder and are updated through
                                    // it; rows off screen give null and only get their status set,
                                    // and notifyDataSetChanged then rebinds everything.
                                    InformationAdapter.InformationViewHolder holder = (InformationAdapter.InformationViewHolder) fragment.getRecyclerView().findViewHolderForAdapterPosition(j2);
                                    if (holder != null) {
                                        fragment.getAdapter().updateReadStatus(j2, 1, holder);
                                    } else {
                                        fragment.getAdapter().setItemStatus(j2, 1);
                                    }
                                    j2++;
                                }
                                fragment.getAdapter().notifyDataSetChanged();
                            }
                            // Unread count goes to 0 and the header reads it back from the store.
                            NoticeListFragment.this.dataStore.getTopics().setNewCount(0);
                            NoticeListFragment.this.headerView.setInfoNum(NoticeListFragment.this.dataStore.getTopics().getNewCount());
                            return;
                        }
                    }

                    @Override
                    public void invalidate() {
                        NoticeListFragment.this.mainView.setEnabled(true);
                        NoticeListFragment.this.reading = false;
                        NoticeListFragment.this.getSharedSession().popTo("PROGRESS");
                        NoticeListFragment.this.getSharedSession().popAll();
                        // Third outcome: after the same cleanup, the update dialog is shown
                        // instead of an error.
                        NoticeListFragment.this.showUpdateDialog(NoticeListFragment.this.dialog);
                    }
                });
            }
        }
    }

    /**
     * fetchSettings blanks the fields at once; refresh, stop and invalidate blank them again.
     */
    private void clearPushData() {
        // All three callbacks capture this one singleton, so whichever fires blanks the same
        // fields.
        SettingsManager settingsStore = SettingsManager.getInstance();
        settingsStore.fetchSettings(getContext(), new RefreshListener() {
            @Override
            public void refresh(ApiResponse info) {
                settingsStore.body = "";
                settingsStore.label = "";
                settingsStore.url = "";
                settingsStore.note = "";
            }

            @Override
            public void stop() {
                settingsStore.body = "";
                settingsStore.label = "";
                settingsStore.url = "";
                settingsStore.note = "";
            }

            @Override
            public void invalidate() {
                settingsStore.body = "";
                settingsStore.label = "";
                settingsStore.url = "";
                settingsStore.note = "";
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Taps count only when nothing is queued in the shared session, mainView is enabled (no
        // read-all waiting) and no navigation is under way.
        if (getSharedSession().size() <= 0) {
            if (mainView.isEnabled()) {
                if (!isNavigating()) {
                    if (view.getId() == R.id.read_all) {
                        readAll();
                    }
                    // For these four footer ids, the current page's own session is cleared before
                    // the base class handles the footer tap.
                    if (Arrays.asList(R.id.home, R.id.cards, R.id.coupons, R.id.store).contains(view.getId())) {
                        ((ItemListFragment) this.pager.getAdapter().instantiateItem(this.pager, this.pager.getCurrentItem())).getSharedSession().popAll();
                    }
                    // Reached by every tap that passes the checks above, the read-all button
                    // included.
                    super.onFooterClick(view, this.navHelper, this.dialog);
                }
            }
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        if (this.pager != null) {
            // position indexes the current tab's adapter, so that page supplies all of the row's
            // data.
            int index = this.pager.getCurrentItem();
            TextProvider textProvider = TextProvider.getInstance();
            ItemListFragment pageFragment = (ItemListFragment) this.pager.getAdapter().instantiateItem(this.pager, index);
            String detailUrl = pageFragment.getAdapter().getInformationDate(position);
            TopicManager dataStore = TopicManager.getInstance();
            int targetId = pageFragment.getAdapter().getItemFlag(position);
            int read = pageFragment.getAdapter().getReadFlag(position);
            // Only a row whose read flag is 0 lowers the count, so 5 unread becomes 4; opening an
            // already read row leaves it unchanged.
            if (read == 0) {
                int unread = this.dataStore.getTopics().getNewCount() - 1;
                this.dataStore.getTopics().setNewCount(unread);
            }
            this.headerView.setInfoNum(this.dataStore.getTopics().getNewCount());
            // Every page refreshes the entry with targetId, not only the current one.
            for (int i = 0; i < this.pager.getAdapter().getCount(); i++) {
                ItemListFragment fragment = (ItemListFragment) this.pager.getAdapter().instantiateItem(this.pager, i);
                fragment.refreshItemState(targetId);
            }
            ItemListFragment fragment2 = (ItemListFragment) this.pager.getAdapter().instantiateItem(this.pager, index);
            String type = fragment2.getAdapter().getInformationTitle(position);
            // A null type would throw here. "coupon" and "topic" open their web screens; any other
            // value opens the info screen, and only that branch marks the id read in the topic
            // store. The referer is text 9 followed by the current tab, so tab 2 appends "2".
            switch (type) {
                case "coupon": {
                    CouponWebFragment couponWebFragment = new CouponWebFragment();
                    couponWebFragment.setUrlAndReferer(detailUrl, textProvider.getText(9) + this.currentPosition);
                    couponWebFragment.setPageArgs(String.valueOf(fragment2.getAdapter().getItemFlag(position)), String.valueOf(0), fragment2.getAdapter().getInformationCode(position), fragment2.getAdapter().getItemKind(position));
                    getRouter().addFragmentInternal(couponWebFragment, true, true, "WEB_COUPON_SCREEN");
                    return;
                }
                case "topic": {
                    TopicWebViewFragment topicWebViewFragment = new TopicWebViewFragment();
                    topicWebViewFragment.setPageUrlAndReferer(detailUrl, textProvider.getText(9) + this.currentPosition);
                    topicWebViewFragment.setTopicState(fragment2.getAdapter().getItemFlag(position), fragment2.getAdapter().getInformationCode(position), fragment2.getAdapter().getItemKind(position));
                    getRouter().addFragmentInternal(topicWebViewFragment, true, true, "WEB_TOPICS_SCREEN");
                    return;
                }
                default: {
                    WebPageFragment webPageFragment = new WebPageFragment();
                    webPageFragment.setInfoPage(detailUrl, textProvider.getText(9) + this.currentPosition);
                    webPageFragment.setInfoId(fragment2.getAdapter().getItemFlag(position));
                    dataStore.getTopics().markReadById(fragment2.getAdapter().getItemFlag(position));
                    getRouter().addFragmentInternal(webPageFragment, true, true, "WEB_INFO_SCREEN");
                    return;
                }
            }
        }
    }
}
