/*
 * Decides, each time its view is built, which screen to put in front of a card or web-page request
 * and adds that one screen through getRouter() under a fixed tag. It loads the saved passcode
 * state into a new ClickHandler, then checks three outcomes in turn. If the store is unlocked, or
 * there are no listings and no URL, it shows the target. If the store is locked, it shows
 * PasscodeErrorFragment. Otherwise it shows PasscodeFragment2, or PasscodeSetFragment when no
 * passcode is saved. The first request flag found is cleared in getArguments() and copied, with
 * WEB_PAGE_URL where needed, into a new bundle for the chosen screen.
 */
package app.list;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.fragment.FragmentStack;
import app.managers.ListingManager;
import app.managers.SettingsManager;
import app.navigation.FragmentNavigator;
import app.web.SlidingMenuFragment;
import app.web.WebMenuFragment2;
import app.web.WebPageFragment2;
import jp.co.kintetsudept.app.kintetsudept.R;
import jp.pridatia.app.Core.Views.HeaderView;
import app.handler.ClickHandler;
import app.callback.ItemClickListener;

/**
 * Routing screen. From the store state and the flags in getArguments(), it shows the target directly, the
 * lock error screen, the passcode check, or registration. It forwards the first set flag in a new
 * bundle.
 */
public class PasscodeErrorFragment2 extends SlidingMenuFragment
        implements View.OnClickListener, ItemClickListener {

    // ===== 核心状态 =====
    private ClickHandler passcodeStore;

    // ===== 导航 =====
    private FragmentStack progressHelper;
    /**
     * Both helpers are built from getParentFragmentManager() in onViewCreated and are only paused
     * and resumed by this class; screen changes go through getRouter() instead.
     */
    private FragmentNavigator fragmentRouter;

    // ===== 内部 =====
    private boolean busy;
    int pendingRequest = 0;
    int pendingFlags = 0;
    // Set by WebPageFragment2 when it pushes this gate on resuming; nothing here reads it.
    public int backBehavior = 0;
    boolean restored = false;

    // ===== UI =====
    public AlertDialog dialog;

    // ========== 事件处理 ==========

    private void setupMoveText(View view) {
        // This fragment is passed as the listener for the tab views and for moveText, so their
        // clicks arrive in onClick, which does nothing.
        setTabClickListeners(view, this);
        LinearLayout moveText = (LinearLayout) view.findViewById(R.id.moveText);
        moveText.setOnClickListener(this);
    }

    @Override
    protected void onMenuItemSelected(int position) {
        // Navigation itself is left to MenuRouter; only a result of 14 opens the exit dialog,
        // passing the public dialog field, which this class never assigns.
        if (MenuRouter.navigate(getContext(), this, position, -1) == 14) {
            showExitDialog(dialog);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        setMenuMode(1);
        return inflater.inflate(R.layout.activity_passcode_err_view, parent, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Arguments are required: args is read without a null check, and every flag and
        // WEB_PAGE_URL below comes from it.
        Bundle args = getArguments();
        // The pause and resume hooks use both, also after the pass that popbackpass skips.
        fragmentRouter = new FragmentNavigator(R.id.container, getParentFragmentManager());
        progressHelper = new FragmentStack(getParentFragmentManager());
        // With popbackpass set, the flag is cleared and all routing is skipped for this pass, so
        // the next time the view is built it routes normally.
        if (args.getBoolean("popbackpass")) {
            args.putBoolean("popbackpass", false);
            return;
        }
        // This recolors the activity's shared container, not this fragment's own view.
        getActivity().findViewById(R.id.container).setBackgroundResource(R.color.store_mode_background);
        setNavigating(false);

        // 头部
        HeaderView header = (HeaderView) view.findViewById(R.id.header);
        bindHeader(header);

        // 初始化核心组件
        passcodeStore = new ClickHandler();

        setupMoveText(view);
        busy = false;
        // Filled by whichever branch runs below and handed to the new fragment through setArguments.
        Bundle tempArgs = new Bundle();
        // The stored values are loaded into this new ClickHandler before any of the routing checks
        // below query it.
        passcodeStore.loadFailCount(getContext());
        passcodeStore.loadAttempts(getContext());
        passcodeStore.loadLockState(getContext());
        passcodeStore.loadUnlocked(getContext());
        passcodeStore.loadToken(getContext());

        // Set only by the first condition; the target fragment is then chosen after the passcode
        // branches, using the same flag order.
        boolean showBase = false;

        // 条件成立时不经过密码页面，直接显示目标页面
        if (((ListingManager.getInstance().count == 0) && getArguments().getString("WEB_PAGE_URL") == null) ||
                passcodeStore.isUnlockedWithoutAutoLock(getContext()) || passcodeStore.isUnlockedWithAutoLock()) {
            showBase = true;
        } else if (passcodeStore.isLocked(getContext())) {
            // On the lock path, cards only picks tab 1; it is neither cleared nor forwarded, and
            // any other flag stays in args untouched.
            PasscodeErrorFragment errorFragment = new PasscodeErrorFragment();
            if (args.getBoolean("cards")) {
                errorFragment.selectedTab = 1;
            }
            getRouter().addFragmentInternal(errorFragment, true, false, "PASSCODE_ERR_SCREEN");
        } else {
            // Both chains below test cards, cardsdell, cardsDelData, cardsData, passcodeback and
            // then the URL. Only the first hit is cleared in args and copied into tempArgs, so a
            // bundle with both cards and cardsData forwards just cards.
            if (passcodeStore.hasPasscode(getContext())) {
                PasscodeFragment2 passCodeFragment = new PasscodeFragment2();
                if (args.getBoolean("cards")) {
                    args.putBoolean("cards", false);
                    tempArgs.putBoolean("cards", true);
                } else if (args.getBoolean("cardsdell")) {
                    args.putBoolean("cardsdell", false);
                    tempArgs.putBoolean("cardsdell", true);
                } else if (args.getBoolean("cardsDelData")) {
                    args.putBoolean("cardsDelData", false);
                    tempArgs.putBoolean("cardsDelData", true);
                    // Flags that lead to a web page also carry WEB_PAGE_URL, which stays in args
                    // as well.
                    tempArgs.putString("WEB_PAGE_URL", args.getString("WEB_PAGE_URL"));
                } else if (args.getBoolean("cardsData")) {
                    args.putBoolean("cardsData", false);
                    tempArgs.putBoolean("cardsData", true);
                    tempArgs.putString("WEB_PAGE_URL", args.getString("WEB_PAGE_URL"));
                    // cardsData fixes the check screen to tab 1, while passcodeback and the plain
                    // URL case copy this fragment's selectedTab.
                    passCodeFragment.selectedTab = 1;
                } else if (args.getBoolean("passcodeback")) {
                    args.putBoolean("passcodeback", false);
                    tempArgs.putBoolean("passcodeback", true);
                    tempArgs.putString("WEB_PAGE_URL", args.getString("WEB_PAGE_URL"));
                    passCodeFragment.selectedTab = selectedTab;
                } else if (args.getString("WEB_PAGE_URL") == null) {
                    // No flag and no URL means the card list: tab 1 with an empty bundle.
                    passCodeFragment.selectedTab = 1;
                } else {
                    tempArgs.putString("WEB_PAGE_URL", args.getString("WEB_PAGE_URL"));
                    // card_webpage marks a plain URL request; the registration chain below
                    // forwards only the URL in this case.
                    tempArgs.putBoolean("card_webpage", true);
                    passCodeFragment.selectedTab = selectedTab;
                }
                // Any exception from setArguments is swallowed, and the fragment is added either way.
                try {
                    passCodeFragment.setArguments(tempArgs);
                } catch (Exception e) {
                }
                getRouter().addFragmentInternal(passCodeFragment, true, false, "PASSCODE_CHECK_SCREEN");
            } else {
                // With no saved passcode the same flags go to the registration screen, but the tab
                // choices differ: cards picks tab 1 and cardsData copies this fragment's tab.
                PasscodeSetFragment passCodeSetFragment = new PasscodeSetFragment();
                if (args.getBoolean("cards")) {
                    args.putBoolean("cards", false);
                    tempArgs.putBoolean("cards", true);
                    passCodeSetFragment.selectedTab = 1;
                } else if (args.getBoolean("cardsdell")) {
                    args.putBoolean("cardsdell", false);
                    tempArgs.putBoolean("cardsdell", true);
                } else if (args.getBoolean("cardsDelData")) {
                    args.putBoolean("cardsDelData", false);
                    tempArgs.putBoolean("cardsDelData", true);
                    tempArgs.putString("WEB_PAGE_URL", args.getString("WEB_PAGE_URL"));
                } else if (args.getBoolean("cardsData")) {
                    args.putBoolean("cardsData", false);
                    tempArgs.putBoolean("cardsData", true);
                    tempArgs.putString("WEB_PAGE_URL", args.getString("WEB_PAGE_URL"));
                    passCodeSetFragment.selectedTab = selectedTab;
                } else if (args.getBoolean("passcodeback")) {
                    args.putBoolean("passcodeback", false);
                    tempArgs.putBoolean("passcodeback", true);
                    tempArgs.putString("WEB_PAGE_URL", args.getString("WEB_PAGE_URL"));
                    passCodeSetFragment.selectedTab = selectedTab;
                } else if (args.getString("WEB_PAGE_URL") == null) {
                    passCodeSetFragment.selectedTab = 1;
                } else {
                    tempArgs.putString("WEB_PAGE_URL", args.getString("WEB_PAGE_URL"));
                    passCodeSetFragment.selectedTab = selectedTab;
                }
                try {
                    passCodeSetFragment.setArguments(tempArgs);
                } catch (Exception e) {
                }
                getRouter().addFragmentInternal(passCodeSetFragment, true, false, "PASSCODE_SET_SCREEN");
            }
        }
        // Reached only through the first condition, so tempArgs is still empty and every flag is
        // still set in args.
        if (showBase) {
            SlidingMenuFragment base;
            if (args.getBoolean("cards")) {
                args.putBoolean("cards", false);
                tempArgs.putBoolean("cards", true);
                // cards and the no-URL case both open CardsFragment, but only the no-URL case sets
                // tab 1.
                base = new CardsFragment();
            } else if (args.getBoolean("cardsdell")) {
                args.putBoolean("cardsdell", false);
                tempArgs.putBoolean("cardsdell", true);
                base = new CardsDeleteFragment();
            } else if (args.getBoolean("cardsDelData")) {
                args.putBoolean("cardsDelData", false);
                tempArgs.putBoolean("cardsDelData", true);
                tempArgs.putString("WEB_PAGE_URL", args.getString("WEB_PAGE_URL"));
                // cardsDelData opens WebPageFragment2, while cardsData, passcodeback and a plain
                // URL open WebMenuFragment2 with this fragment's tab.
                base = new WebPageFragment2();
            } else if (args.getBoolean("cardsData")) {
                args.putBoolean("cardsData", false);
                tempArgs.putBoolean("cardsData", true);
                tempArgs.putString("WEB_PAGE_URL", args.getString("WEB_PAGE_URL"));
                WebMenuFragment2 webMenuBase = new WebMenuFragment2();
                webMenuBase.selectedTab = selectedTab;
                base = webMenuBase;
            } else if (args.getBoolean("passcodeback")) {
                args.putBoolean("passcodeback", false);
                tempArgs.putBoolean("passcodeback", true);
                tempArgs.putString("WEB_PAGE_URL", args.getString("WEB_PAGE_URL"));
                WebMenuFragment2 webMenuBase = new WebMenuFragment2();
                webMenuBase.selectedTab = selectedTab;
                base = webMenuBase;
            } else if (args.getString("WEB_PAGE_URL") == null) {
                CardsFragment cardsBase = new CardsFragment();
                cardsBase.selectedTab = 1;
                base = cardsBase;
            } else {
                tempArgs.putString("WEB_PAGE_URL", args.getString("WEB_PAGE_URL"));
                WebMenuFragment2 webMenuBase = new WebMenuFragment2();
                webMenuBase.selectedTab = selectedTab;
                base = webMenuBase;
            }
            try {
                base.setArguments(tempArgs);
            } catch (Exception e) {
            }
            // Whichever fragment was chosen, web pages included, is added under CARDS_TOP_SCREEN.
            getRouter().addFragmentInternal(base, true, false, "CARDS_TOP_SCREEN");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        progressHelper.pause();
        fragmentRouter.pauseQueue();
    }

    @Override
    public void onResume() {
        super.onResume();
        progressHelper.resume();
        fragmentRouter.resumeQueue();
    }

    @Override
    public boolean handlePush(SettingsManager settings) {
        // Always returns false without reading settings.
        return false;
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onItemClick(View view, int position) {
    }
}
