/*
 * Runs a four-digit PIN screen that either registers a first passcode or, when one is saved,
 * checks the current one before taking a new one. Each full entry disables the keys and shows a
 * progress dialog tagged PROGRESS through progressHelper. The digits then go to
 * verifyOrSetPasscode, or to confirmAndSave, which swaps the progress dialog for a confirm dialog
 * queued on the shared session under PASSCODE. Confirming saves through ClickHandler, and
 * routeAfterSet picks the next screen from the flags in getArguments(). Wrong entries are counted;
 * once the store reports a lock, showLockedDialog stores the session token and routes back on OK,
 * while cancel and back both go through handleCancel.
 */
package app.list;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.dialog.OneTextTwoButtonDialog;
import app.dialog.ProgressDialog;
import app.fragment.FragmentStack;
import app.managers.SettingsManager;
import app.managers.UserSession;
import app.navigation.FragmentNavigator;
import app.web.SlidingMenuFragment;
import app.web.WebMenuFragment2;
import app.web.WebPageFragment2;
import app.web.helpers.CoreHolder;
import app.web.helpers.StoreHolder;
import jp.co.kintetsudept.app.kintetsudept.R;
import jp.pridatia.app.Core.Views.HeaderView;
import pin.PinIndicator;
import pin.PinKeypad;
import app.handler.ClickHandler;
import keypad.KeypadCallback;
import app.callback.ItemClickListener;

public class PasscodeSetFragment extends SlidingMenuFragment
        implements View.OnClickListener, ItemClickListener {

    // ===== 核心状态 =====
    private CoreHolder securityHelper;
    private ClickHandler passcodeStore;
    /**
     * keypad feeds digits to pinEntry through whichever KeypadCallback was set last;
     * verifyOrSetPasscode swaps it from verify mode to set mode.
     */
    private PinKeypad keypad;
    private PinIndicator pinEntry;

    // ===== 导航 =====
    private FragmentStack progressHelper;
    private FragmentNavigator fragmentRouter;

    // ===== 数据 =====
    private StoreHolder cardRepository;

    // ===== UI =====
    public AlertDialog dialog;
    /**
     * These three views switch from verify wording to set wording once the current passcode
     * matches.
     */
    private TextView titleView;
    private TextView messageView;
    private Button forgotButton;

    // ===== 内部 =====
    int pendingRequest = 0;
    int pendingFlags = 0;
    boolean restored = false;
    private boolean busy;

    private void setupExtras(View root) { }

    /**
     * The new passcode is confirmed with one dialog rather than a second entry; retrying clears
     * the digits so a new four-digit passcode can be typed.
     */
    protected void showConfirmDialog(final String pass) {
        OneTextTwoButtonDialog confirmDialog = OneTextTwoButtonDialog.newInstance(
                "パスコードを設定します。",
                "よろしいですか？",
                "設定する",
                "やり直す",
                ""
        );

        View.OnClickListener yesListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a true result from savePasscode routes and pops; on false none of these
                // steps run, and the keys stay disabled from the fourth digit.
                if (passcodeStore.savePasscode(getContext(), pass)) {
                    // Routing runs before the pops, and routeAfterSet already empties the shared
                    // session with popAll.
                    routeAfterSet(-1);
                    progressHelper.popTo("PROGRESS");
                    getSharedSession().popTo("PASSCODE");
                }
            }
        };

        View.OnClickListener cancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keypad listener is left as it is, so the next four digits again go to
                // saveAndProceed as a new passcode.
                pinEntry.clear();
                keypad.setKeysEnabled(true);
                progressHelper.popTo("PROGRESS");
                getSharedSession().popTo("PASSCODE");
            }
        };

        confirmDialog.setButtonListeners(yesListener, cancelListener);
        // The confirm dialog is queued on the session shared across screens and tracked under
        // PASSCODE, the tag both listeners pop to.
        getSharedSession()
                .enqueue(confirmDialog)
                .pushPending("PASSCODE");
    }

    /** 设置完成后的路由。无参数时回到 PASSCODE_SET_SCREEN */
    private void routeAfterSet(int result) {
        // Only the first flag that is set, in this order, picks the next screen. When getArguments() is
        // non-null but has no flag and no URL, nothing is added and the fallback is still skipped.
        // PASSCODE_SET_SCREEN is popped to only when getArguments() returns null.
        getSharedSession().popAll();
        boolean fallback = true;
        if (getArguments() != null) {
            if (getArguments().getBoolean("cards")) {
                // The cards, cardsdell and auto flags are cleared before routing. cardsDelData,
                // cardsData, reset, passcodeback and card_webpage stay set in getArguments().
                getArguments().putBoolean("cards", false);
                CardsFragment fragment = new CardsFragment();
                getRouter().addFragmentInternal(fragment, true, false, "CARDS_TOP_SCREEN");
            } else if (getArguments().getBoolean("cardsdell")) {
                getArguments().putBoolean("cardsdell", false);
                CardsDeleteFragment fragment = new CardsDeleteFragment();
                getRouter().addFragmentInternal(fragment, true, false, "CARDS_DELETE_TOP_SCREEN");
            } else if (getArguments().getBoolean("cardsDelData")) {
                WebPageFragment2 webFrag = new WebPageFragment2();
                Bundle bundle = new Bundle();
                // Only WEB_PAGE_URL is copied; the new web fragment gets none of the flags.
                bundle.putString("WEB_PAGE_URL", getArguments().getString("WEB_PAGE_URL"));
                // An IllegalStateException from setArguments is ignored, and the fragment is added
                // either way.
                try { webFrag.setArguments(bundle); } catch (IllegalStateException e) { }
                getRouter().addFragmentInternal(webFrag, true, false, "WEB_CARD_DETAIL_DELEATE_SCREEN");
            } else if (getArguments().getBoolean("cardsData")) {
                WebMenuFragment2 webFrag = new WebMenuFragment2();
                // cardsData carries this fragment's selectedTab to the menu fragment; the
                // cardsDelData page gets no tab.
                webFrag.selectedTab = selectedTab;
                Bundle bundle = new Bundle();
                bundle.putString("WEB_PAGE_URL", getArguments().getString("WEB_PAGE_URL"));
                try { webFrag.setArguments(bundle); } catch (IllegalStateException e) { }
                getRouter().addFragmentInternal(webFrag, true, false, "WEB_CARD_DETAIL_SCREEN");
            } else if (getArguments().getBoolean("auto")) {
                getArguments().putBoolean("auto", false);
                // auto adds a PasscodeFragment tagged PASSCODE_RESET_SCREEN, while reset returns
                // to an existing screen with that tag instead of adding one.
                PasscodeFragment resetFragment = new PasscodeFragment();
                getRouter().addFragmentInternal(resetFragment, true, false, "PASSCODE_RESET_SCREEN");
            } else if (getArguments().getBoolean("reset")) {
                getRouter().popToScreen("PASSCODE_RESET_SCREEN");
            } else if (getArguments().getBoolean("passcodeback")) {
                // passcodeback and card_webpage both hand a fresh PasscodeErrorFragment2 to the
                // router and differ only in requirePasscodeResume versus requirePasscode; no
                // arguments are set on it here.
                PasscodeErrorFragment2 errorFragment = new PasscodeErrorFragment2();
                getRouter().requirePasscodeResume(errorFragment);
            } else if (getArguments().getBoolean("card_webpage")) {
                PasscodeErrorFragment2 errorFragment = new PasscodeErrorFragment2();
                getRouter().requirePasscode(errorFragment);
            } else if (getArguments().getString("WEB_PAGE_URL") != null) {
                Bundle bundle = new Bundle();
                Fragment webFragment = new WebMenuFragment2();
                bundle.putString("WEB_PAGE_URL", getArguments().getString("WEB_PAGE_URL"));
                try { webFragment.setArguments(bundle); } catch (IllegalStateException e) { }
                getRouter().addFragmentInternal(webFragment, true, false, "WEB_MENU_SCREEN");
            }
            fallback = false;
        }
        if (fallback) getRouter().popToScreen("PASSCODE_SET_SCREEN");
    }

    // ========== 事件处理 ==========

    private void confirmAndSave(final String pass) {
        // The progress dialog pushed by saveAndProceed is popped before the confirm dialog is
        // queued.
        progressHelper.popTo("PROGRESS");
        showConfirmDialog(pass);
    }

    private void verifyOrSetPasscode(String entered) {
        if (!passcodeStore.isLocked(getContext())) {
            // On a match the screen switches to set mode in place, keeping the same views and
            // keypad. Example: entering the saved code clears the dots, shows the register texts,
            // hides forgot, and the next four digits go to saveAndProceed.
            if (passcodeStore.checkPasscode(getContext(), entered)) {
                progressHelper.popTo("PROGRESS");
                pinEntry.clear();
                keypad.setKeysEnabled(true);
                titleView.setText(R.string.register_title);
                messageView.setText(R.string.input_set_title_reset);
                forgotButton.setVisibility(View.INVISIBLE);
                keypad.setListener(new KeypadCallback() {
                    public void onDigit(int digit) {
                        pinEntry.appendDigit(digit);
                        if (pinEntry.getDigits().length() >= 4) {
                            keypad.setKeysEnabled(false);
                            saveAndProceed(pinEntry.getDigits());
                        }
                    }
                    public void onDelete() { pinEntry.deleteLast(); }
                });
            } else {
                // The failure is counted first and isLocked is asked again, so the entry that
                // reaches the limit shows the locked dialog at once.
                passcodeStore.countFailure(getContext());
                if (passcodeStore.isLocked(getContext())) showLockedDialog();
                pinEntry.clear();
                keypad.setKeysEnabled(true);
                pinEntry.clear();
                keypad.setKeysEnabled(true);
                // These pops run after any locked dialog is built; showLockedDialog has already
                // cleared the shared session with popAll.
                progressHelper.popTo("PROGRESS");
                getSharedSession().popTo("PASSCODE");
            }
        } else {
            // When the store is already locked, no check or count happens; only the locked dialog
            // is shown.
            progressHelper.popTo("PROGRESS");
            showLockedDialog();
        }
    }

    private void showLockedDialog() {
        UserSession user = UserSession.getInstance();
        // The current UserSession token is stored as the lock token and the shared session is
        // emptied even when a locked dialog is already open.
        passcodeStore.setLockToken(getContext(), user.getToken());
        getSharedSession().popAll();
        // At most one locked dialog is open at a time: a showing one returns early, otherwise the
        // field is replaced.
        if (dialog != null && dialog.isShowing()) return;
        dialog = null;
        // setCancelable(false) leaves OK as the only way to close it, so its routing runs each
        // time it is dismissed.
        dialog = new AlertDialog.Builder(getContext())
            .setTitle("エラー")
            .setMessage(getString(R.string.passcode_input_locked))
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    PasscodeErrorFragment2 errorFragment = new PasscodeErrorFragment2();
                    String targetScreen = "PASSCODE_SET_SCREEN";

                    FragmentNavigator stack = getRouter();
                    if (getArguments() != null) {
                        // cards and cardsdell clear their flag and return to PASSCODE_SCREEN, and
                        // auto and reset pick their own screen. Any other case, null arguments
                        // included, returns to PASSCODE_SET_SCREEN.
                        if (getArguments().getBoolean("cards")) {
                            getArguments().putBoolean("cards", false);
                            stack.popToScreen("PASSCODE_SCREEN");
                            return;
                        } else if (getArguments().getBoolean("cardsdell")) {
                            getArguments().putBoolean("cardsdell", false);
                            stack.popToScreen("PASSCODE_SCREEN");
                            return;
                        } else if (getArguments().getBoolean("auto")) {
                            getArguments().putBoolean("auto", false);
                            targetScreen = "PASSCODE_AUTO_SCREEN";
                        } else if (getArguments().getBoolean("reset")) {
                            getArguments().putBoolean("reset", false);
                            targetScreen = "PASSCODE_RESET_SCREEN";
                        }
                    }
                    stack.popToScreen(targetScreen);
                }
            })
            .setCancelable(false)
            .show();
    }

    /**
     * Returns to the screen that matches the flag in getArguments(). When that screen is not held by the
     * router, it falls back to popToTop. With neither auto nor reset set, an existing
     * PASSCODE_SCREEN leads to a new passcode request through PasscodeErrorFragment2.
     */
    private void handleCancel() {
        boolean done = false;
        if (getArguments() != null) {
            if (getArguments().getBoolean("auto")) {
                done = getRouter().hasScreen("PASSCODE_AUTO_SCREEN");
                if (done) getRouter().popToScreen("PASSCODE_AUTO_SCREEN");
            } else if (getArguments().getBoolean("reset")) {
                done = getRouter().hasScreen("PASSCODE_RESET_SCREEN");
                if (done) getRouter().popToScreen("PASSCODE_RESET_SCREEN");
            } else {
                // Any arguments without auto or reset take this branch, including cards, cardsData
                // or a bare URL.
                done = getRouter().hasScreen("PASSCODE_SCREEN");
                if (done) {
                    PasscodeErrorFragment2 errorFragment = new PasscodeErrorFragment2();
                    getRouter().requirePasscode(errorFragment);
                }
            }
        } else {
            // With no arguments, the target is PASSCODE_SET_SCREEN, the tag PasscodeErrorFragment2
            // adds this screen under.
            done = getRouter().hasScreen("PASSCODE_SET_SCREEN");
            if (done) getRouter().popToScreen("PASSCODE_SET_SCREEN");
        }
        if (!done) {
            getRouter().popToTop();
        }
    }

    private void startReset() {
        // The router goes back to PASSCODE_SET_SCREEN before the reset screen is added under
        // PASSCODE_RESET_SCREEN, the tag that the reset branches of routeAfterSet and handleCancel
        // return to.
        getRouter().popToScreen("PASSCODE_SET_SCREEN");
        PasscodeResetFragment resetFragment = new PasscodeResetFragment();
        getRouter().addFragmentInternal(resetFragment, true, false, "PASSCODE_RESET_SCREEN");
    }

    // ========== 事件路由 ==========

    private void saveAndProceed(String digits) {
        // This local progress dialog leaves the AlertDialog field alone; confirmAndSave pops it
        // under PROGRESS.
        ProgressDialog dialog = ProgressDialog.newInstance();
        progressHelper.enqueue(dialog).pushPending("PROGRESS");
        confirmAndSave(digits);
    }

    private void saveAndVerify(String digits) {
        ProgressDialog dialog = ProgressDialog.newInstance();
        // The same progress step runs, then the digits are checked; verifyOrSetPasscode pops
        // PROGRESS on each of its paths.
        progressHelper.enqueue(dialog).pushPending("PROGRESS");
        verifyOrSetPasscode(digits);
    }

    private void setupCancelButton(View view) {
        // The tab views get this fragment as listener, so their clicks reach onClick and then
        // onFooterClick.
        setTabClickListeners(view, this);

        Button cancelButton = (Button) view.findViewById(R.id.Cancelbutton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel takes the same path as a back press the base class leaves unhandled.
                handleCancel();
            }
        });
    }

    @Override
    protected void onMenuItemSelected(int which) {
        // Only a result of 14 opens the exit dialog, passing the dialog field, which may hold the
        // locked dialog.
        if (MenuRouter.navigate(getActivity(), this, which, -1) == 14) showExitDialog(dialog);
    }

    // ========== 生命周期 ==========

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setMenuMode(1);
        return inflater.inflate(R.layout.pass_code_set_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setNavigating(false);
        getActivity().findViewById(R.id.container).setBackgroundResource(R.color.store_mode_background);
        fragmentRouter = new FragmentNavigator(R.id.container, getParentFragmentManager());

        HeaderView header = (HeaderView) view.findViewById(R.id.header);
        bindHeader(header);

        keypad = new PinKeypad(view);
        pinEntry = new PinIndicator(view);
        passcodeStore = new ClickHandler();
        cardRepository = new StoreHolder();
        progressHelper = new FragmentStack(getParentFragmentManager());
        fragmentRouter = new FragmentNavigator(R.id.container, getParentFragmentManager());
        securityHelper = new CoreHolder(getContext());
        // Slide animations are set on this navigator, which onPause and onResume then pause and
        // resume.
        fragmentRouter.setAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right);

        final View root = view;
        // Clears the indicator once after the first layout pass; the listener removes itself
        // first, so later layouts leave entered digits alone.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                pinEntry.clear();
            }
        });

        titleView = (TextView) view.findViewById(R.id.textViewTitle);
        messageView = (TextView) view.findViewById(R.id.TextViewsetMessage);
        forgotButton = (Button) view.findViewById(R.id.forgot);

        // With a saved passcode the keypad starts in verify mode and forgot opens the reset
        // screen; without one it goes straight to set mode.
        if (passcodeStore.hasPasscode(getContext())) {
            titleView.setText(R.string.input_title_set);
            messageView.setText(R.string.input_set_title_re);
            forgotButton.setVisibility(View.VISIBLE);
            forgotButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { startReset(); }
            });
            keypad.setListener(new KeypadCallback() {
                public void onDigit(int digit) {
                    pinEntry.appendDigit(digit);
                    // Example: after "123" entry continues, and the fourth digit makes "1234",
                    // which disables the keys before the check so no fifth digit is taken.
                    if (pinEntry.getDigits().length() >= 4) {
                        keypad.setKeysEnabled(false);
                        saveAndVerify(pinEntry.getDigits());
                    }
                }
                public void onDelete() { pinEntry.deleteLast(); }
            });
        } else {
            titleView.setText(R.string.register_title);
            messageView.setText(R.string.input_set_title);
            forgotButton.setVisibility(View.INVISIBLE);
            keypad.setListener(new KeypadCallback() {
                public void onDigit(int digit) {
                    pinEntry.appendDigit(digit);
                    // The same four-digit trigger applies, but here the digits go to confirmation
                    // as the new passcode.
                    if (pinEntry.getDigits().length() >= 4) {
                        keypad.setKeysEnabled(false);
                        saveAndProceed(pinEntry.getDigits());
                    }
                }
                public void onDelete() { pinEntry.deleteLast(); }
            });
        }

        setupExtras(view);
        setupCancelButton(view);
        busy = false;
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
        // Clicks are dropped while isNavigating() is true; onViewCreated sets it to false.
        if (isNavigating()) return;
        super.onFooterClick(view, passcodeStore, dialog);
    }

    @Override
    public void onItemClick(View view, int position) {
    }

    /**
     * 拦截系统返回键：基类未处理时执行 handleCancel()。
     */
    @Override
    public boolean handleBackPress() {
        // Returns true in both cases, so the back press is always consumed here.
        if (super.handleBackPress()) return true;
        handleCancel();
        return true;
    }
}
