/*
 * Lets the user enter a four-digit passcode on a PinKeypad, echoing the digits in a PinIndicator.
 * When the fourth digit arrives, the keypad is disabled, a progress dialog is queued on the
 * progress stack and the code is checked synchronously through ClickHandler. A match sets passcode
 * mode 1 and returns to the "PASSCODE_AUTO_SCREEN" entry. A mismatch shows an error, resets the
 * input and counts the failure; once ClickHandler reports a lock, it stores the session token and
 * shows a non-cancelable alert that also returns to that screen.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.fragment.FragmentStack;
import app.managers.UserSession;
import app.navigation.FragmentNavigator;
import app.web.SlidingMenuFragment;
import app.web.helpers.CoreHolder;
import app.web.helpers.StoreHolder;
import jp.co.kintetsudept.app.kintetsudept.R;
import jp.pridatia.app.Core.Views.HeaderView;
import keypad.KeypadCallback;
import app.dialog.ProgressDialog;
import app.managers.SettingsManager;
import pin.PinKeypad;
import pin.PinIndicator;
import app.handler.ClickHandler;
import app.callback.ItemClickListener;

public class PasscodeFragment extends SlidingMenuFragment
        implements View.OnClickListener, ItemClickListener {

    public AlertDialog dialog;

    /**
     * Dialog stack used here for the "PROGRESS" entry during verification.
     */
    private FragmentStack progress;
    private CoreHolder passcodeHelper;
    private ClickHandler passcodeStore;
    private StoreHolder linkCache;

    private FragmentNavigator fragmentNavigator;

    private boolean isLoading;
    private TextView messageText;
    private TextView mismatchText;
    private PinIndicator passcodeInput;
    private PinKeypad keypadView;

    int failCount = 0;
    int attempts = 0;
    boolean unlocked = false;

    /**
     * Pops the progress entry before checking, so the dialog queued by submitPasscode is gone by
     * the time the result is shown. On mismatch the indicator is cleared and the keys re-enabled
     * so a new attempt can start at once. countFailure runs before isLocked, so the attempt just
     * made counts toward the lock.
     */
    private void verifyPasscode(String passcode) {
        progress.popTo("PROGRESS");
        boolean match = passcodeStore.checkPasscode(getContext(), passcode);

        if (match) {
            finishPasscode(-1);
            progress.popTo("PROGRESS");
            getSharedSession().popTo("PASSCODE");
        } else {
            mismatchText.setText(getString(R.string.code_mismatch));
            mismatchText.setVisibility(View.VISIBLE);
            passcodeInput.clear();
            keypadView.setKeysEnabled(true);

            passcodeInput.clear();
            keypadView.setKeysEnabled(true);
            progress.popTo("PROGRESS");
            getSharedSession().popTo("PASSCODE");
            passcodeStore.countFailure(getContext());

            if (passcodeStore.isLocked(getContext())) {
                UserSession session = UserSession.getInstance();
                passcodeStore.setLockToken(getContext(), session.getToken());
                getSharedSession().popAll();
                // Only one lock alert is kept: if the previous one is still showing, nothing more
                // is done.
                if (dialog != null && dialog.isShowing()) return;
                dialog = null;
                // Not cancelable, so the only way out is OK, which pops back to the auto passcode
                // screen.
                dialog = new AlertDialog.Builder(getContext())
                        .setTitle("エラー")
                        .setMessage(
                                getString(R.string.passcode_input_locked))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new PasscodeAutoFragment();
                                getRouter().popToScreen("PASSCODE_AUTO_SCREEN");
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        }
    }

    private void finishPasscode(int result) {
        getSharedSession().popAll();
        new TopicsFragment();
        passcodeStore.setPasscodeMode(getContext(), 1);
        getRouter().popToScreen("PASSCODE_AUTO_SCREEN");
    }

    /**
     * Queues a progress dialog tagged "PROGRESS" on the progress stack, then verifies immediately
     * on the same thread; verifyPasscode pops that tag.
     */
    private void submitPasscode(String passcode) {
        ProgressDialog progressDialog = ProgressDialog.newInstance();
        progress.enqueue(progressDialog).pushPending("PROGRESS");
        verifyPasscode(passcode);
    }

    /**
     * Besides the tab buttons, Cancel and forget both route to this fragment's onClick.
     */
    private void setupButtons(View view) {
        setTabClickListeners(view, this);
        Button cancel = view.findViewById(R.id.Canselbutton);
        cancel.setOnClickListener(this);

        Button forgetBtn = view.findViewById(R.id.forget);
        forgetBtn.setOnClickListener(this);
    }

    private void initLayout(View v) {
    }

    @Override
    protected void onMenuItemSelected(int item) {
        int action = MenuRouter.navigate(getContext(), this, item, -1);
        if (action == 14) {
            showExitDialog(dialog);
            return;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable Bundle bundle) {
        setMenuMode(1);
        return inflater.inflate(R.layout.pass_code_fragment, parent, false);
    }

    @Override
    public void onPause() {
        // The progress stack and navigator queue are paused here and resumed in onResume,
        // following the fragment lifecycle.
        super.onPause();
        progress.pause();
        fragmentNavigator.pauseQueue();
    }

    @Override
    public void onItemClick(View v, int position) {

    }

    @Override
    public void onResume() {
        super.onResume();
        progress.resume();
        fragmentNavigator.resumeQueue();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedState) {
        // Builds the keypad, indicator and helpers before attaching the keypad listener, which
        // uses them. progress must exist before any digit can be submitted, since submitPasscode
        // enqueues onto it.
        super.onViewCreated(view, savedState);
        setNavigating(false);


        getActivity().findViewById(R.id.container)
                .setBackgroundResource(R.color.store_mode_background);

        fragmentNavigator = new FragmentNavigator(R.id.container, getFragmentManager());

        bindHeader((HeaderView) view.findViewById(R.id.header));

        keypadView = new PinKeypad(view);

        passcodeInput = new PinIndicator(view);
        passcodeStore = new ClickHandler();
        linkCache = new StoreHolder();
        progress = new FragmentStack(getFragmentManager());
        fragmentNavigator = new FragmentNavigator(R.id.container, getFragmentManager());
        passcodeHelper = new CoreHolder(getContext());
        fragmentNavigator.setAnimations(
                R.anim.slide_in_right,
                R.anim.slide_out_left,
                R.anim.slide_in_left,
                R.anim.slide_out_right);

        // Runs once: after the first layout pass the listener removes itself and clears the
        // indicator.
        view.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        passcodeInput.clear();
                    }

                });

        messageText = view.findViewById(R.id.TextViewsetMessage);
        messageText.setText(R.string.input_auto_title);

        mismatchText = view.findViewById(R.id.mismatch_text);


        keypadView.setListener(new KeypadCallback() {
            @Override
            public void onDigit(int number) {
                passcodeInput.appendDigit(number);
                // Any new digit hides the mismatch message left from the previous attempt.
                mismatchText.setVisibility(View.INVISIBLE);
                // At four digits the keypad is locked before submitting so no fifth digit can be
                // added; verifyPasscode re-enables it on mismatch.
                if (passcodeInput.getDigits().length() >= 4) {
                    keypadView.setKeysEnabled(false);
                    submitPasscode(passcodeInput.getDigits());
                }
            }

            @Override
            public void onDelete() {
                passcodeInput.deleteLast();
            }
        });

        initLayout(view);
        setupButtons(view);
        isLoading = false;
    }

    @Override
    public boolean handlePush(SettingsManager settings) {
        return false;
    }

    @Override
    public void onClick(View view) {
        // Cancel pops back to the auto passcode screen and forget adds PasscodeResetFragment. Both
        // checks run independently, and the footer handler sees every click afterwards.
        if (isNavigating()) return;


        if (view.getId() == R.id.Canselbutton) {
            getRouter().popToScreen("PASSCODE_AUTO_SCREEN");

        }
        if (view.getId() == R.id.forget) {
            PasscodeResetFragment forgetFragment = new PasscodeResetFragment();
            getRouter().addFragmentInternal(forgetFragment, true, false, "CARDS_TOP_SCREEN");
        }
        super.onFooterClick(view, passcodeStore, dialog);
    }

    @Override
    public boolean handleBackPress() {
        // When the parent does not consume the back press, this screen returns to the auto
        // passcode screen; either way the press is reported as handled.
        if (super.handleBackPress()) {
            return true;
        }
        getRouter().popToScreen("PASSCODE_AUTO_SCREEN");
        return true;
    }
}
