/*
 * Digits from PinKeypad build up in PinIndicator. The fourth digit disables the keys and calls
 * submitPasscode, which queues a progress dialog under "PROGRESS" before verifyPasscode asks
 * ClickHandler to check the code. On a match, navigateAfterSuccess chooses the next screen. On a
 * miss, the indicator is cleared, the keys are re-enabled and a failure is counted, and if that
 * failure locks the passcode the session token is stored. Cancel and back route the same way:
 * through requirePasscode with a PasscodeErrorFragment2 when a PASSCODE_SCREEN exists, otherwise
 * popToTop. The progress stack and navigator are created in onViewCreated and are paused and
 * resumed with the fragment.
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

import java.util.Arrays;

import app.callback.ItemClickListener;
import app.dialog.ProgressDialog;
import app.fragment.FragmentStack;
import keypad.KeypadCallback;
import app.managers.SettingsManager;
import app.managers.UserSession;
import app.navigation.FragmentNavigator;
import app.handler.ClickHandler;
import pin.PinIndicator;
import pin.PinKeypad;
import app.web.SlidingMenuFragment;
import app.web.WebMenuFragment2;
import app.web.WebPageFragment2;
import app.web.helpers.CoreHolder;
import app.web.helpers.StoreHolder;

import jp.co.kintetsudept.app.kintetsudept.R;
import jp.pridatia.app.Core.Views.HeaderView;

/**
 * Passcode entry screen with a keypad. Four digits trigger a check. A match routes by the flags
 * read from getArguments(). A failure that ends in a lock shows a blocking error dialog.
 */
public class PasscodeFragment2 extends SlidingMenuFragment implements View.OnClickListener, ItemClickListener {
    /**
     * Checks the passcode, counts failures, reports the lock and stores the lock token. A fresh
     * instance is created in onViewCreated.
     */
    private ClickHandler passcodeManager;
    /**
     * Holds the digits typed so far. Its length triggers submission, and it is cleared once after
     * layout and on each miss.
     */
    private PinIndicator pinInput;
    private PinKeypad keypad;
    private TextView mismatchText;
    private FragmentStack progressHelper;
    private FragmentNavigator fragmentNavigator;
    private CoreHolder cardHelper;
    private StoreHolder cardStore;
    private boolean busy;
    int failCount = 0;
    int unusedCount = 0;
    boolean verifying = false;

    /**
     * Kept so verifyPasscode can skip building a second lock dialog while one is still showing. It
     * is also passed to the exit dialog and the footer handler.
     */
    public AlertDialog errorDialog;

    /**
     * Flags are tested in a fixed order and the first true one wins. Only "cards" and "cardsdell"
     * are reset once used, so a later success does not reopen those screens. popToTop runs only
     * when getArguments() is null.
     */
    private void navigateAfterSuccess(int cardType) {
        // Every pending shared-session dialog is removed before any next screen is chosen.
        getSharedSession().popAll();
        Bundle bundle = getArguments();
        // popToTop turns false whenever arguments exist, even if no flag or URL matches. Example:
        // arguments holding only "cards"=false and no WEB_PAGE_URL add no screen and do not pop,
        // so this screen stays.
        boolean popToTop = true;
        if (bundle != null) {
            Fragment fragment = null;
            String tag = null;

            if (getArguments().getBoolean("cards")) {
                getArguments().putBoolean("cards", false);
                fragment = new CardsFragment();
                tag = "CARDS_TOP_SCREEN";
            } else if (getArguments().getBoolean("cardsdell")) {
                getArguments().putBoolean("cardsdell", false);
                fragment = new CardsDeleteFragment();
                tag = "CARDS_DELETE_TOP_SCREEN";
            } else if (getArguments().getBoolean("cardsDelData")) {
                fragment = new WebPageFragment2();
                // Only WEB_PAGE_URL is copied into a new Bundle, so the target screen does not
                // receive the routing flags.
                Bundle args = new Bundle();
                args.putString("WEB_PAGE_URL", getArguments().getString("WEB_PAGE_URL"));
                try { fragment.setArguments(args); } catch (IllegalStateException ignored) {}
                tag = "WEB_CARD_DETAIL_DELEATE_SCREEN";
            } else if (getArguments().getBoolean("cardsData")) {
                fragment = new WebMenuFragment2();
                ((SlidingMenuFragment) fragment).selectedTab = selectedTab;
                Bundle args = new Bundle();
                args.putString("WEB_PAGE_URL", getArguments().getString("WEB_PAGE_URL"));
                try { fragment.setArguments(args); } catch (IllegalStateException ignored) {}
                tag = "WEB_CARD_DETAIL_SCREEN";
            } else if (getArguments().getBoolean("passcodeback")) {
                // These two branches hand routing to the router and leave fragment null, so the
                // add below is skipped.
                PasscodeErrorFragment2 errorFragment = new PasscodeErrorFragment2();
                getRouter().requirePasscodeResume(errorFragment);
            } else if (getArguments().getBoolean("card_webpage")) {
                PasscodeErrorFragment2 errorFragment = new PasscodeErrorFragment2();
                getRouter().requirePasscode(errorFragment);
            } else if (getArguments().getString("WEB_PAGE_URL") != null) {
                Bundle args = new Bundle();
                fragment = new WebMenuFragment2();
                args.putString("WEB_PAGE_URL", getArguments().getString("WEB_PAGE_URL"));
                try { fragment.setArguments(args); } catch (IllegalStateException ignored) {}
                tag = "WEB_MENU_SCREEN";
            }

            if (fragment != null) {
                getRouter().addFragmentInternal(fragment, true, false, tag);
            }
            popToTop = false;
        }
        if (popToTop) {
            getRouter().popToTop();
        }
    }

    /**
     * Called only from submitPasscode after the progress dialog has been queued. Both outcomes pop
     * "PROGRESS" from progressHelper and "PASSCODE" from the shared session.
     */
    private void verifyPasscode(String entered) {
        progressHelper.popTo("PROGRESS");
        boolean ok = passcodeManager.checkPasscode(getContext(), entered);
        // On success, navigation happens first and the progress and PASSCODE entries are popped
        // afterwards.
        if (ok) {
            navigateAfterSuccess(-1);
            progressHelper.popTo("PROGRESS");
            getSharedSession().popTo("PASSCODE");
        } else {
            mismatchText.setText(getString(R.string.code_mismatch));
            mismatchText.setVisibility(View.VISIBLE);
            pinInput.clear();
            keypad.setKeysEnabled(true);
            pinInput.clear();
            keypad.setKeysEnabled(true);
            progressHelper.popTo("PROGRESS");
            getSharedSession().popTo("PASSCODE");
            // The failure is counted after the screen has been reset, and isLocked is read after
            // counting, so the very attempt that makes isLocked true also shows the lock dialog.
            passcodeManager.countFailure(getContext());
            if (passcodeManager.isLocked(getContext())) {
                UserSession userSession = UserSession.getInstance();
                passcodeManager.setLockToken(getContext(), userSession.getToken());
                getSharedSession().popAll();
                // If a lock dialog is already showing, no second one is built; the failure has
                // still been counted above.
                if (errorDialog != null && errorDialog.isShowing()) {
                    return;
                }
                errorDialog = null;
                // setCancelable(false) leaves OK as the only way out, and OK routes the same way
                // as the Cancel button.
                errorDialog = new AlertDialog.Builder(getContext())
                        .setTitle("エラー")
                        .setMessage(getString(R.string.passcode_input_locked))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                PasscodeErrorFragment2 fragment = new PasscodeErrorFragment2();
                                if (getRouter().hasScreen("PASSCODE_SCREEN")) {
                                    getRouter().requirePasscode(fragment);
                                } else {
                                    getRouter().popToTop();
                                }
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        }
    }

    /**
     * A new progress dialog is queued under "PROGRESS" on progressHelper, and the check then runs
     * inside this same call.
     */
    private void submitPasscode(String entered) {
        ProgressDialog progressDialog = ProgressDialog.newInstance();
        progressHelper.enqueue(progressDialog).pushPending("PROGRESS");
        verifyPasscode(entered);
    }

    @Override
    protected void onMenuItemSelected(final int itemId) {
        // Only router result 14 is handled, by showing the exit dialog with errorDialog.
        int action = MenuRouter.navigate(getContext(), PasscodeFragment2.this, itemId, -1);
        switch (action) {
            case 14:
                showExitDialog(errorDialog);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setMenuMode(1);
        View view = inflater.inflate(R.layout.pass_code_fragment, container, false);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        progressHelper.pause();
        fragmentNavigator.pauseQueue();
    }

    @Override
    public void onItemClick(View view, int position) {

    }

    @Override
    public void onResume() {
        super.onResume();
        progressHelper.resume();
        fragmentNavigator.resumeQueue();
    }

    private void bindButtons(View view) {
        setTabClickListeners(view, this);
        ((Button) view.findViewById(R.id.Canselbutton)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.forget)).setOnClickListener(this);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Clears the navigating flag that onClick checks, so taps are accepted once the view
        // exists.
        setNavigating(false);
        View rootView = getActivity().findViewById(R.id.container);
        rootView.setBackgroundResource(R.color.store_mode_background);
        fragmentNavigator = new FragmentNavigator(R.id.container, getParentFragmentManager());
        setNavigating(false);
        HeaderView header = (HeaderView) view.findViewById(R.id.header);
        bindHeader(header);
        keypad = new PinKeypad(view);
        pinInput = new PinIndicator(view);
        passcodeManager = new ClickHandler();
        cardStore = new StoreHolder();
        progressHelper = new FragmentStack(getParentFragmentManager());
        fragmentNavigator = new FragmentNavigator(R.id.container, getParentFragmentManager());
        cardHelper = new CoreHolder(getContext());
        fragmentNavigator.setAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        // レイアウト確定後に一度だけ入力表示をクリアする。
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                // The listener removes itself through getView(). Any exception there is ignored,
                // and the indicator is cleared either way.
                try {
                    getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } catch (Exception e) {}
                pinInput.clear();
            }
        });
        mismatchText = (TextView) view.findViewById(R.id.mismatch_text);

        keypad.setListener(new KeypadCallback() {
            @Override public void onDelete() {
                pinInput.deleteLast();
            }

            @Override public void onDigit(int digit) {
                pinInput.appendDigit(digit);
                // A new digit hides the last mismatch message; INVISIBLE keeps the space it takes
                // in the layout.
                mismatchText.setVisibility(View.INVISIBLE);
                // Example: with "123" already entered, a fourth digit makes "1234", whose length
                // is 4. The keys are disabled before submitting, so a fifth digit cannot arrive
                // until a miss re-enables them.
                if (pinInput.getDigits().length() >= 4) {
                    keypad.setKeysEnabled(false);
                    submitPasscode(pinInput.getDigits());
                }
            }
        });

        setupLayoutExtras(view);
        bindButtons(view);
        busy = false;
    }

    private void setupLayoutExtras(View view) {
    }

    @Override
    public boolean handlePush(SettingsManager settings) {
        return false;
    }

    @Override
    public void onClick(View view) {
        // Taps after the fragment has detached are dropped, because the routing below uses
        // getContext, which returns null once the fragment is detached.
        if (!isAdded()) return;

        if (isNavigating()) {
            return;
        }

        if (view.getId() == R.id.Canselbutton) {
            PasscodeErrorFragment2 fragment = new PasscodeErrorFragment2();
            if (getRouter().hasScreen("PASSCODE_SCREEN")) {
                getRouter().requirePasscode(fragment);
            } else {
                getRouter().popToTop();
            }
        }

        if (view.getId() == R.id.forget) {
            Fragment fragment = new PasscodeResetFragment();
            getRouter().addFragmentInternal(fragment, true, false, "CARDS_TOP_SCREEN");
        }

        // Any of the four footer tabs first pops every progress dialog this screen queued on
        // progressHelper.
        Integer[] viewsToCheck = {R.id.home, R.id.cards, R.id.coupons, R.id.store};
        if (Arrays.asList(viewsToCheck).contains(view.getId())) {
            progressHelper.popAll();
        }
        // The cards tab is handled here and never reaches the base footer handler. Shared dialogs
        // are cleared, and the locked dialog is shown only when the passcode is locked; otherwise
        // nothing more happens.
        if (view.getId() == R.id.cards) {
            getSharedSession().popAll();
            boolean isLocked = passcodeManager.isLocked(getContext());
            if (isLocked) {
                setNavigating(false);
                showPasscodeLockedDialog(errorDialog);
            }
        } else {
            super.onFooterClick(view, passcodeManager, errorDialog);
        }
    }

    /**
     * Back is always consumed. With a non-null getArguments() it routes like the cancel button. Without one
     * it does nothing.
     */
    @Override
    public boolean handleBackPress() {
        // The base class is asked first, as on the error screen.
        if (super.handleBackPress()) return true;
        if (getArguments() != null) {
            PasscodeErrorFragment2 fragment = new PasscodeErrorFragment2();
            if (getRouter().hasScreen("PASSCODE_SCREEN")) {
                getRouter().requirePasscode(fragment);
            } else {
                getRouter().popToTop();
            }
        }
        return true;
    }
}
