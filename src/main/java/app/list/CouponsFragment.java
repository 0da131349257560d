/*
 * Shows coupons as three swipeable list pages filtered by a store chosen in a spinner, and offers
 * any pending push notice. Loading runs reloadCoupons, then fetchFilters while the store list is
 * still empty, then fetchCoupons, whose success calls setupPager; each ending re-enables the main
 * view and pops the progress dialog. Changing the filter, tapping the coupons footer or a menu
 * result of -1 drops the adapter and runs the chain again, while pagerReady lets a recreated view
 * reattach the kept adapter without fetching. Clicks and like, mile or used updates from one page
 * come back here and are applied to all three pages.
 */
package app.list;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.CustomPageSlidingTabStrip;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import app.card.CouponStore;
import app.card.StoreList;
import app.coupon.model.ApiResponse;
import app.coupon.model.Coupon;
import app.dialog.OneTextTwoButtonDialog;
import app.dialog.ProgressDialog;
import app.handler.ClickHandler;
import app.callback.CouponClickListener;
import app.listener.OffsetListener;
import app.listener.RefreshListener;
import app.listener.TextListener;
import app.managers.CouponManager;
import app.managers.PointManager;
import app.managers.SettingsManager;
import app.managers.TextProvider;
import app.managers.TopicManager;
import app.managers.UrlManager;
import app.state.LoadState;
import app.web.CouponWebFragment;
import app.web.SlidingMenuFragment;
import app.web.TopicWebViewFragment;
import app.web.WebPageFragment;
import app.web.helpers.StoreHolder;

import jp.co.kintetsudept.app.kintetsudept.R;
import jp.pridatia.app.Core.Views.HeaderView;

/**
 * Fields outlive the view: the adapter, page listener, currentTab and the ready flags survive
 * onDestroyView, while the views are looked up again in each onViewCreated.
 */
public class CouponsFragment extends SlidingMenuFragment
        implements View.OnClickListener, CouponClickListener
{
    private StoreHolder storeRepository;
    /**
     * Handed to onFooterClick for footer taps other than the coupons tab.
     */
    private ClickHandler footerView;
    public AlertDialog dialog;
    private RelativeLayout mainView;

    private int initialTab;
    ViewPager viewPager;

    TextView filterLabel;
    Spinner filterSpinner;
    /**
     * ArrayAdapter would display each item's toString, so both the closed view and the drop-down
     * rows are overwritten with the FilterItem label.
     */
    class FilterAdapter extends ArrayAdapter<CouponsFragment.FilterItem>
    {
        public FilterAdapter(Context context, List<CouponsFragment.FilterItem> items)
        {
            super(context, R.layout.spinner_item, items);
            setDropDownViewResource(R.layout.spinner_dropdown_item);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
            TextView view = (TextView)super.getDropDownView(position, convertView, parent);
            view.setText(getItem(position).getLabel());
            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            TextView view = (TextView)super.getView(position, convertView, parent);
            view.setText(getItem(position).getLabel());
            return view;
        }
    }

    /**
     * One spinner choice: key is a store id as text or "all", and index is the item's position in
     * the spinner list, used to select it.
     */
    class FilterItem
    {
        String key;
        String label;
        int index;

        FilterItem(String inKey, String inLabel, int inIndex)
        {
            key = inKey;
            label = inLabel;
            index = inIndex;
        }

        String getLabel()
        {
            return label;
        }

        int getIndex()
        {
            return index;
        }

        String getKey() { return key; }
    }

    CustomPageSlidingTabStrip tabStrip;
    CouponManager couponRepository;
    PointManager categoryRepository;
    /**
     * Maps a filter key to its spinner item; built together with the spinner list and used to find
     * the stored filter's position.
     */
    Map<String, CouponsFragment.FilterItem> filterMap;

    private ArrayList<Coupon> items = new ArrayList<>();

    private boolean loading;
    private LoadState pendingPush = null;
    private boolean filtersLoaded;
    private boolean fetching;

    private int selectedTab2;
    private boolean refreshing;
    private boolean errorShown;
    private boolean pageReady;
    private boolean scrolling;
    private int restoredTab;

    /**
     * False only while a push dialog is queued; handlePush shows a new one only when this is true.
     */
    boolean pushPending = false;
    private boolean detailOpen = false;
    private CouponAdapter detailPage;
    private int selectedIndex = 0;

    private boolean dirty = false;
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * Kept across view recreation and reused by setupPager; set to null wherever the pages must be
     * rebuilt.
     */
    CouponPagerAdapter pagerAdapter;

    /**
     * True once the pager has been set up or a coupon web page was opened from it; onViewCreated
     * then reattaches the pager instead of fetching.
     */
    boolean pagerReady = false;

    /**
     * Page selected by setupPager, updated by the page listener, so a recreated view returns to
     * the same tab.
     */
    private int currentTab = 0;
    private int previousTab = 0;
    /**
     * Set when the user starts dragging and cleared when the pager settles.
     */
    boolean tabChanging = false;


    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup vg, Bundle sis)
    {
        setMenuMode(1);

        setSelectedTab(2);

        return inf.inflate(R.layout.activity_coupons_view, vg, false);

    }


    @Override
    public void onViewCreated(View view, Bundle savedState)
    {
        super.onViewCreated(view, savedState);
        setNavigating(false);

        mainView = (RelativeLayout)view.findViewById(R.id.mainview);
        mainView.setEnabled(true);

        storeRepository = new StoreHolder();
        footerView = new ClickHandler();

        // The activity's container, not this fragment's view, receives the store-mode background.
        View container = getActivity().findViewById(R.id.container);
        container.setBackgroundResource(R.color.store_mode_background);

        bindHeader((HeaderView) view.findViewById(R.id.header));

        couponRepository = CouponManager.getInstance();

        categoryRepository = PointManager.getInstance();

        loading = false;

        selectedTab2 = 0;
        refreshing = false;
        errorShown = false;
        pageReady = false;
        scrolling = false;

        initialTab = 1;

        restoredTab = 0;

        fetching = false;

        viewPager = (ViewPager)view.findViewById(R.id.pager);

        filterLabel = (TextView)view.findViewById(R.id.spinnertextView);
        filterSpinner = (Spinner)view.findViewById(R.id.spinner);

        tabStrip = (CustomPageSlidingTabStrip)view.findViewById(R.id.tabs);




        // A fresh view has an empty spinner, so populateFilterSpinner fills it here; this path
        // relies on the store list loaded on the earlier visit still being held by the manager.
        if(!pagerReady)
        {
            reloadCoupons();
        }
        else
        {
            populateFilterSpinner();
            setupPager();
        }

        setupHeader(view);

        filtersLoaded = false;
    }


    /**
     * Keeps the shared session, which holds the queued dialogs, in step with the fragment's resume
     * and pause.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        getSharedSession().resume();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        getSharedSession().pause();
    }

    @Override
    protected void onMenuItemSelected(int selectedPos)
    {
        int rc;

        // -1 means the coupon list has to be rebuilt, 14 asks for the exit dialog
        if ((rc = MenuRouter.navigate(getContext(),
                this, selectedPos, -1)) == -1)
        {
            // The page listener is removed before it is nulled; otherwise the pager would keep the
            // old one and setupPager would register another. Clearing the adapter and pagerReady
            // makes setupPager build fresh pages once the reload finishes.
            detailOpen = false;

            viewPager.removeOnPageChangeListener(pageChangeListener);

            pageChangeListener = null;

            detailPage = null;
            pagerAdapter = null;
            pagerReady = false;

            reloadCoupons();
        }
        else
        {
            switch(rc)
            {
                case 14:

                    showExitDialog(dialog);

                    break;

                default:

                    break;
            }
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Async callbacks test mainView for null, so results arriving after the view is gone skip
        // re-enabling it.
        mainView = null;
    }

    private void setupHeader(View v)
    {
        setTabClickListeners(v, this);
    }

     @Override
     public void onClick(View view)
     {
         // Taps are ignored while any dialog is queued, while a load keeps the main view disabled,
         // or during navigation.
         if(getSharedSession().size() > 0) return;
         if(!mainView.isEnabled()) return;
         if(isNavigating()) return;

        // The coupons footer acts as a refresh: the same reset as a menu reload, then a full
        // reload.
        if(view.getId() == R.id.coupons)
        {
            detailOpen = false;

            viewPager.removeOnPageChangeListener(pageChangeListener);

            pageChangeListener = null;

            detailPage = null;
            pagerAdapter = null;
            filterMap = null;
            pagerReady = false;

            reloadCoupons();

            return;
        }

        // Any other footer view is routed by the base class.
        super.onFooterClick(view, footerView, dialog);
    }

    private void populateFilterSpinner()
    {
        // Runs once per spinner: a spinner that already has an adapter keeps its items and
        // selection.
        if(filterSpinner.getAdapter() != null)
        {
            return;
        }

        Map<String, CouponsFragment.FilterItem> tmpMap = new TreeMap<>();
        List<CouponsFragment.FilterItem> filterList = new ArrayList<>();
        // All is index 0 and each store takes the next index, so an item's index always equals its
        // list position.
        CouponsFragment.FilterItem allItem = new CouponsFragment.FilterItem("all", getString(R.string.coupons_filter_all), 0);

        tmpMap.put("all", allItem);
        filterList.add(allItem);

        int prevIndex = 0;

        // Example: stores with ids 12 and 7 give all at 0, 12 at 1 and 7 at 2; a stored filter of
        // 7 then selects position 2.
        for(int i = 0; i < categoryRepository.getPoints().getCount(); i ++)
        {
            String key = String.valueOf(categoryRepository.getPoints().getStore(i).id);
            CouponsFragment.FilterItem item = new CouponsFragment.FilterItem(key, categoryRepository.getPoints().getStore(i).title, prevIndex + 1);
            tmpMap.put(key, item);
            filterList.add(item);
            prevIndex += 1;
        }

        filterMap = tmpMap;

        // A stored id that matches no current store falls back to all, and the fallback is saved.
        String storedKey = couponRepository.resolveFilterId(getContext());
        CouponsFragment.FilterItem initFilter = filterMap.get(storedKey);

        if(initFilter == null)
        {
            couponRepository.setFilterId(getContext(), "all");
            initFilter = filterMap.get("all");
        }

        // The existing listener is detached while the adapter and starting selection are set, then
        // put back; on a fresh spinner it is null and setupPager attaches one later.
        AdapterView.OnItemSelectedListener listener = filterSpinner.getOnItemSelectedListener();
        filterSpinner.setOnItemSelectedListener(null);
        filterSpinner.setAdapter(new CouponsFragment.FilterAdapter(getContext(), filterList));
        // The false argument selects without animation.
        filterSpinner.setSelection(initFilter.getIndex(), false);

        if(listener != null)
        {
            filterSpinner.setOnItemSelectedListener(listener);
        }
    }

    /**
     * Loads the store list before the coupons; bind and invalidate end the load with an error or
     * update dialog.
     */
    private void fetchFilters()
    {
        categoryRepository.fetchPoints(getContext(), new TextListener()
        {
            @Override
            public void bind(ApiResponse responseModel)
            {
                if(mainView != null)
                {
                    mainView.setEnabled(true);
                }

                fetching = false;

                getSharedSession().popTo("PROGRESS");
                getSharedSession().popAll();

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        reloadCoupons();
                    }
                };

                // The dialog's button starts the whole load again through reloadCoupons.
                showErrorDialog(dialog, responseModel, listener, true);
            }

            @Override
            public void invalidate()
            {
                if(mainView != null)
                {
                    mainView.setEnabled(true);
                }

                fetching = false;

                getSharedSession().popTo("PROGRESS");
                getSharedSession().popAll();

                showUpdateDialog(dialog);
            }

            // Success keeps the progress dialog up and the view disabled, fills the spinner and
            // hands over to fetchCoupons, which ends the load.
            @Override
            public void scroll(StoreList filters)
            {
                populateFilterSpinner();
                fetchCoupons();
            }
        });
    }

    /**
     * Last step of the load: offset is the success path and builds the pager, while tap and
     * invalidate end it the same way the filter callbacks do.
     */
    private void fetchCoupons()
    {
        couponRepository.fetchCoupons(getContext(), -1, 0, 0, "", new OffsetListener()
        {
            @Override
            public void tap(ApiResponse responseModel)
            {
                if(mainView != null)
                {
                    mainView.setEnabled(true);
                }

                fetching = false;

                getSharedSession().popTo("PROGRESS");
                getSharedSession().popAll();

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        reloadCoupons();
                    }
                };

                showErrorDialog(dialog, responseModel, listener, true);
            }

            @Override
            public void invalidate()
            {
                if(mainView != null)
                {
                    mainView.setEnabled(true);
                }

                fetching = false;

                getSharedSession().popTo("PROGRESS");
                getSharedSession().popAll();

                showUpdateDialog(dialog);
            }

            @Override
            public void offset(CouponStore entity)
            {
                if(mainView != null)
                {
                    mainView.setEnabled(true);
                }

                fetching = false;

                getSharedSession().popTo("PROGRESS");
                getSharedSession().popAll();

                setupPager();
            }
        });
    }

    /**
     * Opens the screen named by the push label, using settingsManager.url as the item id. For
     * coupon, information and topic the id goes through Integer.parseInt, which throws on
     * non-numeric text; an unlisted label opens nothing.
     */
    private void openPushDestination()
    {
        String urlText = "";

        TextProvider textProvider = TextProvider.getInstance();
        TopicManager repository = TopicManager.getInstance();
        // This local hides the field of the same name; both are taken from
        // CouponManager.getInstance.
        CouponManager couponRepository = CouponManager.getInstance();
        SettingsManager settingsManager = SettingsManager.getInstance();

        switch (settingsManager.label)
        {
            case "coupon":
                urlText = UrlManager.getInstance().getUrlById("WEB-08").getUrl() + settingsManager.url + "/0";
                CouponWebFragment couponFragment = new CouponWebFragment();
                couponFragment.setUrlAndReferer(urlText, textProvider.getText(13) + settingsManager.url);

                // Paging state is reset so the web page starts at offset 0 with the push id as
                // keyword.
                couponRepository.keyword = String.valueOf(settingsManager.url);
                couponRepository.offset = 0;
                couponRepository.limit = 0;

                couponFragment.setPageArgs(couponRepository.keyword, String.valueOf(0), couponRepository.offset, couponRepository.limit);
                repository.getTopics().markReadById(Integer.parseInt(settingsManager.url));
                getRouter().addFragmentInternal(couponFragment, true, true, "WEB_COUPON_SCREEN");
                return;

            case "information":
                urlText = UrlManager.getInstance().getUrlById("WEB-09").getUrl() + settingsManager.url;
                WebPageFragment infoFragment = new WebPageFragment();
                infoFragment.setInfoPage(urlText, textProvider.getText(13) + settingsManager.url);
                repository.getTopics().markReadById(Integer.parseInt(settingsManager.url));
                getRouter().addFragmentInternal(infoFragment, true, true, "WEB_INFO_SCREEN");
                break;
            case "topic":
                urlText = UrlManager.getInstance().getUrlById("WEB-03").getUrl() + settingsManager.url;
                TopicWebViewFragment topicFragment = new TopicWebViewFragment();
                topicFragment.setPageUrlAndReferer(urlText, textProvider.getText(13) + settingsManager.url);
                // The topic page gets the id as its sort index, with filter and topic index reset
                // to 0.
                repository.sortIndex = Integer.parseInt(settingsManager.url);
                repository.filterIndex = 0;
                repository.topicIndex = 0;
                topicFragment.setTopicState(repository.sortIndex, repository.filterIndex, repository.topicIndex);
                repository.getTopics().markReadById(Integer.parseInt(settingsManager.url));
                getRouter().addFragmentInternal(topicFragment, true, true, "WEB_TOPICS_SCREEN");
                break;
            case "store":
                StoresFragment storeFragment = new StoresFragment();
                getRouter().addFragmentInternal(storeFragment, true, false, "STORE_TOP_SCREEN");
                return;
        }
    }

    /**
     * Starts the load chain. Disabling mainView blocks onClick until a callback re-enables it, and
     * the progress dialog is tagged PROGRESS so each callback can pop it; mainView must be
     * non-null here.
     */
    private void reloadCoupons()
    {
        mainView.setEnabled(false);

        getSharedSession().enqueue(new ProgressDialog()).pushPending("PROGRESS");

        fetching = true;

        // A store list held from an earlier load skips the filter fetch.
        if(categoryRepository.getPoints().getCount() > 0)
        {
            populateFilterSpinner();
            fetchCoupons();
        }
        else
        {
            fetchFilters();
        }
    }

    /**
     * Reads the push fields from SettingsManager. An empty note means nothing to show, so
     * pushPending is left true for the next handlePush; otherwise it stays false until a button
     * closes the dialog.
     */
    private void showPushDialog()
    {
        if(getContext() == null)
        {
            return;
        }

        SettingsManager settingsManager = SettingsManager.getInstance();

        if(TextUtils.isEmpty(settingsManager.note))
        {
            pushPending = true;

            return;
        }
        else
        {
            pushPending = false;
        }

        String text = settingsManager.body;

        String addText = "";

        // addText holds OK only when both a label and a url exist, that is when
        // openPushDestination has somewhere to go.
        if(TextUtils.isEmpty(settingsManager.label) || TextUtils.isEmpty(settingsManager.url))
        {
            addText = "";
        }
        else
        {
            addText = "OK";
        }

        OneTextTwoButtonDialog pushDialog = OneTextTwoButtonDialog.newInstance("PUSH通知", text, addText, "閉じる", "");
        pushDialog.setButtonListeners(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Opens the destination before clearPushData, which blanks the label and url that
                // openPushDestination reads.
                if(mainView != null)
                {
                    mainView.setEnabled(true);
                }

                getSharedSession().popTo("PUSH");

                openPushDestination();

                pushPending = true;

                clearPushData();
            }
        },
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Closing without opening still clears the push data, so the same notice
                        // is not offered again.
                        if(mainView != null)
                        {
                            mainView.setEnabled(true);
                        }

                        getSharedSession().popTo("PUSH");
                        pushPending = true;
                        clearPushData();
                    }
                });


        getSharedSession().enqueue(pushDialog).pushPending("PUSH");
    }

    /**
     * Always returns false. Shows a push only when no push dialog is already queued.
     */
    @Override
    public boolean handlePush(SettingsManager settingsManager)
    {
        boolean done = false;

        if(pushPending)
        {
           showPushDialog();
        }

        return done;
    }

    /**
     * Whatever the settings fetch ends with, its callback blanks the four push fields, so the next
     * showPushDialog finds an empty note.
     */
    private void clearPushData()
    {
        SettingsManager settingsManager = SettingsManager.getInstance();

        settingsManager.fetchSettings(getContext(), new RefreshListener()
        {
            @Override()
            public void refresh(ApiResponse model)
            {
                settingsManager.body = "";
                settingsManager.label = "";
                settingsManager.url = "";
                settingsManager.note = "";
            }

            @Override()
            public void invalidate()
            {
                settingsManager.body = "";
                settingsManager.label = "";
                settingsManager.url = "";
                settingsManager.note = "";
            }

            @Override()
            public void stop()
            {
                settingsManager.body = "";
                settingsManager.label = "";
                settingsManager.url = "";
                settingsManager.note = "";
            }
        });
    }

    /**
     * Handles a coupon tap on the current page. instantiateItem returns the page the pager already
     * holds at that position, and the cast relies on every tab being a coupon list.
     */
    @Override
    public void onItemClick(View v, int index)
    {
        if(viewPager == null)
        {
            return;
        }

        int tab = viewPager.getCurrentItem();
        CouponListFragment item = (CouponListFragment)viewPager.getAdapter().instantiateItem(viewPager, tab);

        String couponTitle = item.getAdapter().getCouponTitle(index);
        String couponWeb = item.getAdapter().getShopName(index);

        // A coupon with a title opens its URL in an outside app through ACTION_VIEW; one without a
        // title opens in the in-app web page.
        if(couponTitle.length() > 0)
        {
            Uri source = Uri.parse(item.getUrl(index));
            Intent intent = new Intent(Intent.ACTION_VIEW, source);
            getContext().startActivity(intent);
        }
        else
        {
            // Set before navigating so that, when this screen's view is created again,
            // onViewCreated reuses the adapter instead of reloading.
            pagerReady = true;

            TextProvider textProvider = TextProvider.getInstance();

            CouponWebFragment couponFragment = new CouponWebFragment();
            couponFragment.setUrlAndReferer(couponWeb, textProvider.getText(5) + currentTab);
            // The web page receives the manager's current keyword, category and paging values.
            couponFragment.setPageArgs(couponRepository.keyword, couponRepository.category, couponRepository.offset, couponRepository.limit);
            getRouter().addFragmentInternal(couponFragment, true, true, "WEB_COUPON_SCREEN");
        }
    }

    @Override
    public void onItemSelected(View v, int position)
    {

    }

    /**
     * Called through the adapter when a page reports a like; it relies on the three pages
     * setupPager creates.
     */
    @Override
    public void onCardAction(View view, int position, int id, int action, int count)
    {
        if(viewPager == null)
        {
            return;
        }

        // Pages 0 and 2 receive the new like state and count. Page 1 is told only whether it is the
        // current page.
        int tab = viewPager.getCurrentItem();

        ((CouponListFragment)viewPager.getAdapter().instantiateItem(viewPager, 0)).updateFavorite(id, action, count);
        ((CouponListFragment)viewPager.getAdapter().instantiateItem(viewPager, 2)).updateFavorite(id, action, count);
        ((CouponListFragment)viewPager.getAdapter().instantiateItem(viewPager, 1)).resetList(tab == 1);
    }

    /**
     * Same update as onCardAction, for callers outside the pager; page 1 is passed whether it is
     * the page on screen.
     */
    public void refreshFavorite(int couponCode, int favorite, int favoriteCount)
    {
        if(viewPager == null)
        {
            return;
        }

        int tab = viewPager.getCurrentItem();

        ((CouponListFragment)viewPager.getAdapter().instantiateItem(viewPager, 0)).updateFavorite(couponCode, favorite, favoriteCount);
        ((CouponListFragment)viewPager.getAdapter().instantiateItem(viewPager, 2)).updateFavorite(couponCode, favorite, favoriteCount);
        ((CouponListFragment)viewPager.getAdapter().instantiateItem(viewPager, 1)).resetList(tab == 1);
    }

    /**
     * Passes the same store and coupon codes to all three pages; returns early while viewPager is
     * unset.
     */
    public void clearMile(int storeCode, int couponCode)
    {
        if(viewPager == null)
        {
            return;
        }

        ((CouponListFragment)viewPager.getAdapter().instantiateItem(viewPager, 0)).clearMile(storeCode, couponCode);
        ((CouponListFragment)viewPager.getAdapter().instantiateItem(viewPager, 1)).clearMile(storeCode, couponCode);
        ((CouponListFragment)viewPager.getAdapter().instantiateItem(viewPager, 2)).clearMile(storeCode, couponCode);
    }

    /**
     * Marks the coupon used on pages 0, 1 and 2 in that order.
     */
    public void markUsed(int storeCode, int couponCode)
    {
        if(viewPager == null)
        {
            return;
        }

        viewPager.getCurrentItem();

        ((CouponListFragment)viewPager.getAdapter().instantiateItem(viewPager, 0)).markUsed(storeCode, couponCode);
        ((CouponListFragment)viewPager.getAdapter().instantiateItem(viewPager, 1)).markUsed(storeCode, couponCode);
        ((CouponListFragment)viewPager.getAdapter().instantiateItem(viewPager, 2)).markUsed(storeCode, couponCode);
    }

    /**
     * Does nothing while isAdded() is false. The adapter is created once with three coupon tabs (type
     * 3). Each becomes a CouponListFragment whose list type is its position 0, 1, 2, and it is
     * reused until a reset nulls it.
     */
    public void setupPager()
    {
        if(!isAdded())
        {
            return;
        }

        if(pagerAdapter == null)
        {
            // Passing this as the CouponClickListener routes item clicks and card actions from
            // every page back to onItemClick and onCardAction here.
            pagerAdapter = new CouponPagerAdapter(getChildFragmentManager(), this);

            LinkItem newsLink = new LinkItem();
            newsLink.title = "  お気に入り店舗";
            newsLink.rank = 3;
            pagerAdapter.addTab(newsLink);

            LinkItem couponLink = new LinkItem();
            couponLink.title = "いいね！";
            couponLink.rank = 3;
            pagerAdapter.addTab(couponLink);

            LinkItem picLink4 = new LinkItem();
            picLink4.rank = 3;
            picLink4.title = "  総合  ";
            pagerAdapter.addTab(picLink4);
        }

        viewPager.setAdapter(pagerAdapter);

        Bundle arguments = getArguments();

        // The favorites request is consumed: resetting the argument lets later setups, such as
        // after a filter change, keep the tab tracked in currentTab.
        if (arguments != null && getArguments().getBoolean("tab_favorites") == true)
        {
            getArguments().putBoolean("tab_favorites", false);

            currentTab = 1;
        }

       // Each page gets the current mainView, which is replaced on every view creation.
       for(int i = 0; i < viewPager.getAdapter().getCount(); i++)
        {
            ((CouponListFragment) viewPager.getAdapter().instantiateItem(viewPager, i)).setMainView(mainView);
        }

        // With three tabs this is 2, so every page stays alive. The like, mile and used methods
        // above fetch pages 0, 1 and 2 directly and cast them without a null check.
        viewPager.setOffscreenPageLimit(viewPager.getAdapter().getCount() - 1);

        // Restores the tab last selected, or 1 when favorites were requested.
        viewPager.setCurrentItem(currentTab);

        // The listener is built once and reused across setups; the resets that need a new one
        // remove it from the pager and null it first.
        if(pageChangeListener == null)
        {
            this.pageChangeListener = new ViewPager.OnPageChangeListener()
            {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
                {

                }

                @Override
                public void onPageSelected(int position)
                {
                    // Example: swiping from 0 to 1 sets previous 0 and current 1; when the drag
                    // settles, the idle state makes previous 1 as well.
                    previousTab = currentTab;
                    currentTab = position;
                }

                @Override
                public void onPageScrollStateChanged(int state)
                {
                    if(viewPager == null)
                    {
                        return;
                    }

                    if(viewPager.getAdapter() == null)
                    {
                        return;
                    }

                    switch(state)
                    {
                        case ViewPager.SCROLL_STATE_DRAGGING:

                            tabChanging = true;

                            break;

                        case ViewPager.SCROLL_STATE_IDLE:

                            // A programmatic setCurrentItem settles without a drag, so previousTab
                            // then keeps the tab that was left.
                            if(tabChanging)
                            {
                                previousTab = currentTab;
                                tabChanging = false;
                            }

                            break;

                        default :

                            break;
                    }
                }
            };
        }

        this.viewPager.addOnPageChangeListener(pageChangeListener);

        tabStrip.setBackgroundColor(getResources().getColor(R.color.background_color));

        final int tab_color = 0xFF5894C7;
        final int tab_selected_text_color = 0xFF5894C7;
        final int tab_unselected_text_color = 0xC3C3C3C3;

        tabStrip.setDividerColor(tab_color);
        tabStrip.setIndicatorColor(tab_color);

        tabStrip.setTextColor(tab_color);
        tabStrip.setTextColor(tab_unselected_text_color);
        tabStrip.setSelectedTextColor(tab_selected_text_color);

        Resources resources = getContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Converts 12 dp to pixels, rounded: density 2.0 gives 24.5, cast to 24; density 3.0 gives
        // 36.5, cast to 36.
        int px = (int) (12 * metrics.density + 0.5f);

        tabStrip.setTextSize(px);

        tabStrip.setViewPager(viewPager);

        // Each view brings a new spinner, so this attaches once per view.
        if(filterSpinner.getOnItemSelectedListener() == null)
        {
            filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                    @Override
                public void onItemSelected(AdapterView<?> parent, View view, int index, long id)
                    {
                        CouponsFragment.FilterItem selectedItem = (CouponsFragment.FilterItem)((Spinner)parent).getSelectedItem();
                        String key = couponRepository.resolveFilterId(getContext());

                        // Only a change from the stored filter reloads, so the starting selection
                        // made by populateFilterSpinner, which matches the stored id, causes no
                        // reload.
                        if(!key.equals(selectedItem.getKey()))
                        {
                            filterLabel.setText(selectedItem.getLabel());

                            if (viewPager == null)
                            {
                                return;
                            }

                            // The reset matches the menu reload, and the new key is saved before
                            // reloading so this comparison treats it as the current filter next
                            // time.
                            selectedIndex = index;
                            detailOpen = false;
                            detailPage = null;
                            pagerAdapter = null;
                            pagerReady = false;

                            couponRepository.setFilterId(getContext(), selectedItem.getKey());
                            reloadCoupons();
                        }
                    }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {

                }
            });
        }

        // Push notices are offered only after the pager is up.
        showPushDialog();

        // Marks the pager built, so a recreated view reattaches it instead of fetching.
        pagerReady = true;
    }
}
