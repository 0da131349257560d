/*
 * Shows a vertical list of settings rows read from the settelment_array string resource and opens
 * a screen for the row the user taps. onViewCreated builds the RecyclerView and its
 * SettlementAdapter over the settlementItems field, then fills that list once per fragment
 * instance through populateSettlementList. A RecyclerTapListener callback maps the tapped position
 * to a target: web pages looked up by id in UrlManager, passcode screens, the system app-settings
 * page, a how-to page or the version screen. Each target is pushed through the router from
 * getRouter. Footer and tab clicks go to onClick, which hands them to the superclass unless a
 * navigation is already running.
 */
package app.list;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.coupon.model.AppUser;
import app.callback.ItemClickListener;
import app.managers.SettingsManager;
import app.managers.UrlManager;
import app.navigation.FragmentNavigator;
import app.recycler.RecyclerTapListener;
import app.handler.ClickHandler;
import app.web.SlidingMenuFragment;
import app.web.HowToUseFragment;
import app.web.WebMenuFragment2;
import app.web.helpers.StoreHolder;
import jp.co.kintetsudept.app.kintetsudept.R;
import jp.pridatia.app.Core.Views.HeaderView;

public class MenuFragment extends SlidingMenuFragment implements View.OnClickListener, ItemClickListener {

    private RecyclerView recyclerView;

    private StoreHolder helper;
    /**
     * Asked through isLocked before rows 1, 2 and 4 open their screens, and passed to the
     * superclass footer handler in onClick.
     */
    private ClickHandler passcodeChecker;
    /**
     * Public and passed as-is to the exit, locked and footer dialog helpers of the superclass;
     * this class never assigns it.
     */
    public AlertDialog dialog;

    /**
     * Registers this fragment as the click listener for the tab views under rv, so their clicks
     * arrive at onClick.
     */
    private void setupViews(View rv) {
        setTabClickListeners(rv, this);
    }

    private int counter;
    private SettlementAdapter adapter;

    private boolean flagL, flagM, flagN, flagQ, flagT, flagU, flagV;
    private boolean itemPicked;

    private boolean initialized = false;

    private int selectedIndex;
    private int layoutMode;

    @Override
    protected void onMenuItemSelected(int position) {
        // Only result 14 from MenuRouter.navigate leads to the exit dialog here.
        int mode = MenuRouter.navigate(getContext(), this, position, -1);
        if (mode == 14) {
            showExitDialog(dialog);
        }
    }

    /*=========================================
        Data
    ==========================================*/
    private ArrayList<AppUser> settlementItems = new ArrayList<>();

    private y3.a_2 pendingRequest = null;

    /*=========================================
        Data
    ==========================================*/
    private void populateSettlementList() {
        // Adds one AppUser per array entry, in array order, so a row's position equals the array
        // index that the tap switch in onViewCreated checks.
        for ( int i = 0; i < getResources().getStringArray(R.array.settelment_array).length; i++){
            settlementItems.add(new AppUser(getResources().getStringArray(R.array.settelment_array)[i]));
        }
        // Without an activity, no new adapter is built and the adapter from onViewCreated is set
        // on the RecyclerView again.
        if(getActivity() != null) {
            adapter = new SettlementAdapter(getActivity(), settlementItems, this);
        }
        recyclerView.setAdapter(adapter);
    }

    /*=========================================
        Life Cycle
    ==========================================*/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setMenuMode(1);
        return inflater.inflate(R.layout.activity_settellment_list_view, container, false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Clears the navigating flag, so that onClick handles footer taps again each time this
        // view is created.
        setNavigating(false);
        helper = new StoreHolder();

        passcodeChecker = new ClickHandler();
        // Recolors the activity-level container to the store-mode color; this reaches outside the
        // fragment's own view and needs getActivity() to be non-null here.
        View containerView = getActivity().findViewById(R.id.container);
        containerView.setBackgroundResource(R.color.store_mode_background);
        bindHeader((HeaderView) view.findViewById(R.id.header));

        // Resets the per-view state each time the view is created; selectedIndex and itemPicked
        // are then updated by the tap callback.
        flagL = false;
        counter = 0;
        flagM = false;
        flagN = false;
        itemPicked = false;
        flagQ = false;
        selectedIndex = 0;
        layoutMode = 1;
        flagV = false;

        recyclerView = (RecyclerView) view.findViewById(R.id.GridView);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());

        recyclerView.setLayoutManager(layoutManager);

        // The adapter wraps the settlementItems field itself, so rows added later by
        // populateSettlementList, or kept from an earlier view of this instance, show through it.
        if(getActivity() != null){
            adapter = new SettlementAdapter(getActivity(), settlementItems, this);
        }

        recyclerView.setAdapter(adapter);

        // Menu actions run from this tap callback, and each case number is a row index in
        // settelment_array order.
        recyclerView.addOnItemTouchListener(new RecyclerTapListener(getActivity(), new RecyclerTapListener.TapCallback() {
            @Override
            public void onTap(View v, final int position) {
                itemPicked = true;
                selectedIndex = position;

                final SlidingMenuFragment fragment;
                final WebMenuFragment2 webFragment;
                final String url;
                final FragmentNavigator router;
                final String tag;
                final MenuFragment parentFragment;

                // Rows 1, 2 and 4 first ask passcodeChecker whether the passcode is locked and, if
                // so, show the locked dialog instead of navigating; row 3 opens its screen without
                // that check. Positions past 9 fall to default and do nothing.
                switch (position) {
                    case 0: {
                        // Rows 0, 5 and 6 share this shape: a WebMenuFragment2 loaded with the URL
                        // registered under WEB-14, WEB-16 or WEB-17, pushed under the same
                        // WEB_MENU_SCREEN tag.
                        webFragment = new WebMenuFragment2();
                        url = UrlManager.getInstance().getUrlById("WEB-14").getUrl();
                        webFragment.openPageByUrl(url);
                        router = getRouter();
                        tag = "WEB_MENU_SCREEN";
                        router.addFragmentInternal(webFragment, true, false, tag);

                        break;
                    }
                    case 1: {
                        if(passcodeChecker.isLocked(getContext())){
                            parentFragment = MenuFragment.this;
                            parentFragment.showPasscodeLockedDialog(dialog);
                        }else {
                            fragment = new PasscodeSetFragment();
                            router = getRouter();
                            tag = "PASSCODE_SET_SCREEN";
                            router.addFragmentInternal(fragment, true, false, tag);
                        }
                        break;
                    }
                    case 2: {//自動ロック
                        if(passcodeChecker.isLocked(getContext())){
                            parentFragment = MenuFragment.this;
                            parentFragment.showPasscodeLockedDialog(dialog);
                        }else {
                            fragment = new PasscodeAutoFragment();
                            router = getRouter();
                            tag = "PASSCODE_AUTO_SCREEN";
                            router.addFragmentInternal(fragment, true, false, tag);
                        }
                        break;
                    }
                    case 3: {
                        fragment = new PasscodeResetFragment();
                        router = getRouter();
                        tag = "PASSCODE_RESET_SCREEN";
                        router.addFragmentInternal(fragment, true, false, tag);
                        break;
                    }
                    case 4: {

                        if(passcodeChecker.isLocked(getContext())){
                            parentFragment = MenuFragment.this;
                            parentFragment.showPasscodeLockedDialog(dialog);
                        }else {
                            fragment = new PasscodeErrorFragment2();

                            Bundle bundle = new Bundle();
                            // Only this route sets the cardsdell argument to true.
                            bundle.putBoolean("cardsdell", true);
                            fragment.setArguments(bundle);

                            router = getRouter();
                            tag = "PASSCODE_SCREEN";
                            router.addFragmentInternal(fragment, true, false, tag);
                        }
                        break;
                    }
                    case 5: {
                        webFragment = new WebMenuFragment2();
                        url = UrlManager.getInstance().getUrlById("WEB-16").getUrl();
                        webFragment.openPageByUrl(url);
                        router = getRouter();
                        tag = "WEB_MENU_SCREEN";
                        router.addFragmentInternal(webFragment, true, false, tag);
                        break;
                    }

                    case 6:
                        webFragment = new WebMenuFragment2();
                        url = UrlManager.getInstance().getUrlById("WEB-17").getUrl();
                        webFragment.openPageByUrl(url);
                        router = getRouter();
                        tag = "WEB_MENU_SCREEN";
                        router.addFragmentInternal(webFragment, true, false, tag);
                        break;

                    case 7: //OSの設定ーアプリアクセス許可
                        // Opens the system app-details page for this package, where the user can
                        // change the app's permissions; the fragment stack is left as it is.
                        Uri uri = Uri.parse("package:" + getContext().getPackageName());
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
                        startActivity(intent);
                        break;
                    case 8: //アプリの使い方
                        // HowToUseFragment gets its page through openPage with the WEB-01 URL and
                        // is pushed under its own tag.
                        fragment = new HowToUseFragment();
                        ((HowToUseFragment)fragment).openPage(UrlManager.getInstance().getUrlById("WEB-01").getUrl());
                        router = getRouter();
                        tag = "WEB_HOWTOUSE_APP_SCREEN";
                        router.addFragmentInternal(fragment, true, false, tag);
                        break;
                    case 9: {//バージョン

                        fragment = new VersionFragment();
                        router = getRouter();
                        tag = "VERSION_SCREEN";
                        router.addFragmentInternal(fragment, true, false, tag);
                        break;
                    }
                    default:
                        break;

                }

            }
        }));

        // initialized is an instance field, so the array is read into settlementItems once per
        // fragment instance; a recreated view reuses the existing items instead of appending the
        // array a second time.
        if(!initialized){
            populateSettlementList();
            initialized = true;
        }
        setupViews(view);

        flagT = false;
        flagU = false;
    }

    @Override
    public boolean handlePush(SettingsManager settings) {
        return false;
    }

    @Override
    public void onItemClick(View v, final int position) {

    }

    @Override
    public void onClick(View v) {
        // Footer clicks are dropped while isNavigating() reports true.
        if (isNavigating()) {
            return;
        }
        // Passes the click, the passcode checker and the dialog field on to the superclass footer
        // handler.
        super.onFooterClick(v, passcodeChecker, dialog);
    }
}
