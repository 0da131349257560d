/*
 * Builds and keeps a pager of topic list pages under the sliding menu. A new view either fetches
 * the categories while the screen is locked and a progress shows (loadTopics, then buildTabs,
 * setupPager, switchTab and showPage), or binds the existing pages at once when pagerAdapter
 * survived an earlier view. currentTab, likesTab and pagerAdapter outlive the view. mainView is
 * nulled in onDestroyView, so replies that arrive late do nothing. Once tabs are bound, a waiting
 * push is offered through a dialog queued in the shared session, and pushHandled keeps a second
 * one from being queued while it is up.
 */
package app.list;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.view.CustomPageSlidingTabStrip;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import app.callback.CouponClickListener;
import app.card.TopicListParser;
import app.coupon.model.ApiResponse;
import app.dialog.OneTextTwoButtonDialog;
import app.dialog.ProgressDialog;
import app.handler.ClickHandler;
import app.listener.BannerClickListener;
import app.listener.GroupListener;
import app.listener.RefreshListener;
import app.managers.CouponManager;
import app.managers.SettingsManager;
import app.managers.TextProvider;
import app.managers.TopicManager;
import app.managers.UrlManager;
import app.web.CouponWebFragment;
import app.web.SlidingMenuFragment;
import app.web.TopicWebViewFragment;
import app.web.WebPageFragment;
import jp.co.kintetsudept.app.kintetsudept.R;
import jp.pridatia.app.Core.Views.HeaderView;

/**
 * The topics top screen: the home screen after the splash (tag TOPICS_TOP_BASE_SCREEN) and the
 * side menu's topics (TOPICS_TOP_SCREEN, arguments {"mame": true}, which select the overall tab).
 * The tabs are the topic categories of API-04 (TopicManager.fetchTopics): the favourite stores,
 * overall, likes and the categories, each an ItemListFragment2 page (type 2) of a
 * CouponPagerAdapter, hosted the way CouponsFragment hosts its coupon pages. A tapped topic or
 * banner opens its page; a like changed on a page or on a topic page is passed to the other pages,
 * and the likes tab reloads.
 */
public class TopicsFragment extends SlidingMenuFragment implements View.OnClickListener, CouponClickListener, BannerClickListener {

    /**
     * Handed to every error, update, exit and footer dialog call of this screen.
     */
    public AlertDialog dialog;
    /**
     * Its enabled state is the screen's input lock during a load. It is null between onDestroyView
     * and the next onViewCreated, which every fetch callback checks.
     */
    private RelativeLayout mainView;
    private ViewPager viewPager;
    private CustomPageSlidingTabStrip tabStrip;
    /**
     * Kept across views: non-null means the tabs are built and a new view only rebinds them.
     * resetState sets it to null to force a new fetch.
     */
    private CouponPagerAdapter pagerAdapter;
    private ClickHandler footerView;
    private TopicManager topicRepository;
    /**
     * Index of the tab shown; kept across views and set by pageListener, by switchTab and by its
     * range check.
     */
    private int currentTab = 0;
    /**
     * Index of the category whose id is -2, or -1 when the fetched list has none.
     */
    private int likesTab = -1;
    /**
     * True once the tabs are bound and no push dialog is waiting; handlePush only shows a push
     * while it is true.
     */
    boolean pushHandled = false;

    /**
     * Held in a field so setupPager can remove it before adding it again, and onDestroyView can
     * remove it.
     */
    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            currentTab = position;
            showPage(position);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setMenuMode(1);
        setSelectedTab(0);
        return inflater.inflate(R.layout.activity_topics_view, container, false);
    }

    /**
     * The tabs are fetched the first time and after resetState; while the screen stays on the
     * stack, a new view binds the pages it has.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onClick drops footer taps while navigating, so the flag is reset for the new view.
        setNavigating(false);
        mainView = (RelativeLayout) view.findViewById(R.id.mainview);
        mainView.setEnabled(true);
        footerView = new ClickHandler();
        topicRepository = TopicManager.getInstance();
        getActivity().findViewById(R.id.container).setBackgroundResource(R.color.store_mode_background);
        bindHeader((HeaderView) view.findViewById(R.id.header));
        setTabClickListeners(view, this);
        viewPager = (ViewPager) view.findViewById(R.id.pager);
        tabStrip = (CustomPageSlidingTabStrip) view.findViewById(R.id.tabs);
        if (pagerAdapter == null) {
            loadTopics();
        } else {
            setupPager();
            // Set before showPushDialog, which sets it back to false when a push is waiting.
            pushHandled = true;
            showPushDialog();
        }
    }

    private void loadTopics() {
        // Input is locked and a progress is queued under the tag PROGRESS; each of the three
        // replies below unlocks and pops it.
        mainView.setEnabled(false);
        getSharedSession().enqueue(ProgressDialog.newInstance()).pushPending("PROGRESS");
        topicRepository.fetchTopics(getContext(), new GroupListener() {
            @Override
            public void arrange(ApiResponse response) {
                // A reply that arrives after onDestroyView finds mainView null and is dropped.
                if (mainView == null) return;
                mainView.setEnabled(true);
                getSharedSession().popTo("PROGRESS");
                getSharedSession().popAll();
                showErrorDialog(dialog, response, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // A retry runs the whole load again, which locks the screen and queues a
                        // new progress.
                        loadTopics();
                    }
                }, true);
            }

            @Override
            public void draw(TopicListParser topics) {
                if (mainView == null) return;
                mainView.setEnabled(true);
                getSharedSession().popTo("PROGRESS");
                getSharedSession().popAll();
                bindHeader((HeaderView) getView().findViewById(R.id.header));
                buildTabs(topics);
                setupPager();
                pushHandled = true;
                showPushDialog();
            }

            @Override
            public void invalidate() {
                if (mainView == null) return;
                mainView.setEnabled(true);
                getSharedSession().popTo("PROGRESS");
                getSharedSession().popAll();
                // No retry is offered here, unlike the error path.
                showUpdateDialog(dialog);
            }
        });
    }

    /** One type-2 tab per category; the pages of an earlier set of tabs are removed. */
    private void buildTabs(TopicListParser topics) {
        // The pager is detached and the old pages are removed synchronously. Afterwards pages(),
        // which reads every child ItemListFragment2, finds only the new adapter's pages.
        if (viewPager.getAdapter() != null) viewPager.setAdapter(null);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        for (ItemListFragment2 page : pages()) transaction.remove(page);
        transaction.commitNowAllowingStateLoss();

        pagerAdapter = new CouponPagerAdapter(getChildFragmentManager(), this, this);
        // Reset so that a fetch without a -2 category leaves no stale likes index.
        likesTab = -1;
        for (int i = 0; i < topics.getCategoryCount(); i++) {
            LinkItem item = new LinkItem();
            // TextUtils.isEmpty is true for null, so a missing name becomes an empty title.
            item.title = TextUtils.isEmpty(topics.getCategoryName(i)) ? "" : topics.getCategoryName(i);
            item.rank = 2;
            pagerAdapter.addTab(item);
            // For category ids 5, -1, -2, 7 the overall tab is index 1 and likesTab becomes 2, so
            // setupPager gives every page index 1. With no -2 category the pages get -2.
            if (topics.getCategoryId(i) == -1) pagerAdapter.setGeneralTabIndex(i);
            if (topics.getCategoryId(i) == -2) likesTab = i;
        }
    }

    private void setupPager() {
        if (!isAdded() || pagerAdapter == null) return;
        viewPager.setAdapter(pagerAdapter);
        // Keeps every page alive: 4 tabs give a limit of 3. With one tab, count - 1 is 0, so the
        // floor of 1 applies.
        viewPager.setOffscreenPageLimit(Math.max(1, pagerAdapter.getCount() - 1));
        // The likes tab follows the overall one; the pages tell it by this index.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            ((ItemListFragment2) pagerAdapter.instantiateItem(viewPager, i)).setPageIndex(likesTab - 1);
        }
        // Removing first keeps a second setupPager call on the same pager from registering the
        // listener twice.
        viewPager.removeOnPageChangeListener(pageListener);
        viewPager.addOnPageChangeListener(pageListener);

        tabStrip.setBackgroundColor(getResources().getColor(R.color.background_color));
        tabStrip.setDividerColor(0xFF5894C7);
        tabStrip.setIndicatorColor(0xFF5894C7);
        tabStrip.setTextColor(0xC3C3C3C3);
        tabStrip.setSelectedTextColor(0xFF5894C7);
        // 14 density-independent pixels rounded to whole pixels: density 3 gives 42.5, truncated
        // to 42.
        tabStrip.setTextSize((int) (14 * getResources().getDisplayMetrics().density + 0.5f));
        tabStrip.setViewPager(viewPager);
        switchTab();
    }

    /** Shows the current tab, or the overall tab once when the arguments hold "mame". */
    private void switchTab() {
        Bundle args = getArguments();
        if (args != null && args.getBoolean("mame")) {
            // The flag is cleared in the arguments so later setupPager or setSwitchingTab calls
            // keep the user's tab instead of jumping back to overall.
            args.putBoolean("mame", false);
            currentTab = pagerAdapter.generalTabIndex;
        }
        // A refetch can return fewer tabs: currentTab 5 with 3 tabs falls back to 0.
        if (currentTab >= pagerAdapter.getCount()) currentTab = 0;
        viewPager.setCurrentItem(currentTab);
        // The pages' views are made in the pager's next layout; the shown one then builds its list.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                showPage(currentTab);
            }
        });
    }

    /**
     * The page shown builds its list if it has none yet. One whose view is not made yet (the screen
     * is back from the stack) builds it when switchTab's post shows it again.
     */
    private void showPage(int position) {
        // Does nothing without a view, before the tabs exist, or for an index past the last tab.
        if (getView() == null || pagerAdapter == null || position >= pagerAdapter.getCount()) return;
        ItemListFragment2 page = (ItemListFragment2) pagerAdapter.instantiateItem(viewPager, position);
        if (page.getView() != null) page.applyVisibility(true);
    }

    /**
     * The side menu has given new arguments and returns to this screen: a view that is still
     * shown switches now, a new one when it is built.
     */
    public void setSwitchingTab() {
        if (getView() != null && pagerAdapter != null) switchTab();
    }

    /** The pages the screen holds, whether or not their views exist now. */
    private ArrayList<ItemListFragment2> pages() {
        ArrayList<ItemListFragment2> pages = new ArrayList<>();
        // getChildFragmentManager throws when the fragment has no host, so a detached screen
        // reports no pages.
        if (getHost() == null) return pages;
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof ItemListFragment2) pages.add((ItemListFragment2) fragment);
        }
        return pages;
    }

    /** The favourite stores changed: the tabs are fetched again. */
    public void resetState() {
        // With no view now, the next onViewCreated sees the null adapter and fetches.
        pagerAdapter = null;
        if (getView() != null) loadTopics();
    }

    /** A topic's page was opened: its NEW and mile badges go on every page. */
    public void propagateTopicId(int topicId) {
        for (ItemListFragment2 page : pages()) {
            // Pages with no dataManager yet are skipped.
            if (page.dataManager != null) page.updateReadState(topicId);
        }
    }

    /**
     * A topic was liked (1) or unliked (2) with the given count: the pages show it, the likes tab
     * reloads (now when it is the tab shown, else when it is next shown).
     */
    public void updatePageState(int topicId, int iine, int iineCount) {
        for (ItemListFragment2 page : pages()) {
            // The page whose topicId equals likesTab is reset rather than patched. It reloads at
            // once only if this screen is resumed and the likes tab is the current one.
            if (page.topicId == likesTab) {
                page.resetState(isResumed() && currentTab == likesTab);
            } else if (page.dataManager != null) {
                page.updateLikeCount(topicId, iine, iineCount);
            }
        }
    }

    @Override
    public void onCardAction(View view, int position, int id, int action, int count) {
        // The card's id, action code and count become updatePageState's topicId, iine and
        // iineCount.
        updatePageState(id, action, count);
    }

    @Override
    public void onItemClick(View view, int position) {
        openTopic();
    }

    @Override
    public void onBannerClick(View view, int position) {
        openTopic();
    }

    @Override
    public void onItemSelected(View view, int position) {
    }

    /** Opens the topic the page has put into TopicManager: its id, like flag and like count. */
    private void openTopic() {
        TopicWebViewFragment fragment = new TopicWebViewFragment();
        // The URL is the WEB-03 address followed by sortIndex, and the referer is text 1 followed
        // by the tab index. For sortIndex 120 on tab 2 they end in "120" and "2".
        fragment.setPageUrlAndReferer(UrlManager.getInstance().getUrlById("WEB-03").getUrl() + topicRepository.sortIndex,
                TextProvider.getInstance().getText(1) + currentTab);
        fragment.setTopicState(topicRepository.sortIndex, topicRepository.filterIndex, topicRepository.topicIndex);
        getRouter().addFragmentInternal(fragment, true, true, "WEB_TOPICS_SCREEN");
    }

    @Override
    protected void onMenuItemSelected(int position) {
        if (MenuRouter.navigate(getContext(), this, position, -1) == 14) {
            showExitDialog(dialog);
        }
    }

    @Override
    public void onClick(View view) {
        // Footer taps are dropped while the shared session holds any dialog (progress or push),
        // while a load has locked mainView, or during navigation.
        if (getSharedSession().size() > 0) return;
        if (!mainView.isEnabled()) return;
        if (isNavigating()) return;
        super.onFooterClick(view, footerView, dialog);
    }

    @Override
    public boolean handlePush(SettingsManager settings) {
        // Before the tabs are bound the push waits; draw or onViewCreated show it once setup is
        // done. The method always returns false.
        if (pushHandled) {
            showPushDialog();
        }
        return false;
    }

    /** The push dialog of the other top screens: OK opens what the push names, both buttons clear it. */
    private void showPushDialog() {
        if (getActivity() == null || !isAdded()) return;
        final SettingsManager settings = SettingsManager.getInstance();
        // note decides whether a push is waiting, while body is the text shown. With no note, the
        // screen counts the push as handled.
        if (TextUtils.isEmpty(settings.note)) {
            pushHandled = true;
            return;
        }
        // False while the dialog is queued, so handlePush does not queue a second one.
        pushHandled = false;
        // The OK text is left empty unless both label and url are set.
        String ok = !TextUtils.isEmpty(settings.label) && !TextUtils.isEmpty(settings.url) ? "OK" : "";
        OneTextTwoButtonDialog pushDialog = OneTextTwoButtonDialog.newInstance("PUSH通知", settings.body, ok, "閉じる", "");
        pushDialog.setButtonListeners(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSharedSession().popTo("PUSH");
                openPushTarget(settings);
                pushHandled = true;
                // openPushTarget has already read label and url by the time they are cleared here.
                clearPushInfo(settings);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing clears the push without opening anything.
                getSharedSession().popTo("PUSH");
                pushHandled = true;
                clearPushInfo(settings);
            }
        });
        getSharedSession().enqueue(pushDialog).pushPending("PUSH");
    }

    private void openPushTarget(SettingsManager settings) {
        String referer = TextProvider.getInstance().getText(13) + settings.url;
        // A label outside these four opens nothing, and the push is still cleared by the caller.
        switch (settings.label) {
            case "topic":
                TopicWebViewFragment topic = new TopicWebViewFragment();
                topic.setPageUrlAndReferer(UrlManager.getInstance().getUrlById("WEB-03").getUrl() + settings.url, referer);
                // For topic, information and coupon pushes, url must be a decimal integer;
                // Integer.parseInt throws NumberFormatException otherwise.
                topicRepository.sortIndex = Integer.parseInt(settings.url);
                // Filter and topic indexes restart at 0 for a pushed topic.
                topicRepository.filterIndex = 0;
                topicRepository.topicIndex = 0;
                topic.setTopicState(topicRepository.sortIndex, topicRepository.filterIndex, topicRepository.topicIndex);
                // The pushed id is marked read in the cached topic list.
                topicRepository.getTopics().markReadById(Integer.parseInt(settings.url));
                getRouter().addFragmentInternal(topic, true, true, "WEB_TOPICS_SCREEN");
                break;
            case "information":
                WebPageFragment info = new WebPageFragment();
                info.setInfoPage(UrlManager.getInstance().getUrlById("WEB-09").getUrl() + settings.url, referer);
                info.setInfoId(Integer.parseInt(settings.url));
                topicRepository.getTopics().markReadById(Integer.parseInt(settings.url));
                getRouter().addFragmentInternal(info, true, true, "WEB_INFO_SCREEN");
                break;
            case "store":
                // The store screen is opened without the push's url.
                getRouter().addFragmentInternal(new StoresFragment(), true, false, "STORE_TOP_SCREEN");
                break;
            case "coupon":
                CouponManager coupon = CouponManager.getInstance();
                CouponWebFragment couponPage = new CouponWebFragment();
                // A coupon url of 55 gives the WEB-08 address followed by 55/0.
                couponPage.setUrlAndReferer(UrlManager.getInstance().getUrlById("WEB-08").getUrl() + settings.url + "/0", referer);
                coupon.keyword = settings.url;
                // Offset and limit are reset before they are handed to the page with the keyword
                // and "0".
                coupon.offset = 0;
                coupon.limit = 0;
                couponPage.setPageArgs(coupon.keyword, "0", coupon.offset, coupon.limit);
                topicRepository.getTopics().markReadById(Integer.parseInt(settings.url));
                getRouter().addFragmentInternal(couponPage, true, true, "WEB_COUPON_SCREEN");
                break;
        }
    }

    /** The push is cleared on the server (API-35) and here, whatever the reply. */
    private void clearPushInfo(final SettingsManager settings) {
        settings.fetchSettings(getContext(), new RefreshListener() {
            @Override
            public void refresh(ApiResponse apiResponse) {
                clear();
            }

            @Override
            public void stop() {
                clear();
            }

            @Override
            public void invalidate() {
                clear();
            }

            private void clear() {
                // With note empty, later showPushDialog calls mark the push handled and show
                // nothing.
                settings.body = "";
                settings.label = "";
                settings.url = "";
                settings.note = "";
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The shared dialog queue is paused and resumed together with this fragment.
        getSharedSession().resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        getSharedSession().pause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // pagerAdapter and currentTab are kept for the next view. mainView is nulled so that fetch
        // callbacks arriving later return early.
        if (viewPager != null) viewPager.removeOnPageChangeListener(pageListener);
        mainView = null;
    }
}
