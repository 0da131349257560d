/*
 * Dialogs are coordinated through the shared session by tag: the confirmation sits under
 * "PASSCODE" and the loading dialog under "PROGRESS". Each ResetListener callback pops "PROGRESS"
 * before it acts. Of the three outcomes, reset shows an error dialog built from the response,
 * invalidate shows the update dialog, and clear wipes local passcode state before it opens
 * registration. Cancel opens the settings top menu, and footer taps go to the base class.
 */
package app.list;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.coupon.model.ApiResponse;
import app.callback.ItemClickListener;
import app.dialog.OneTextTwoButtonDialog;
import app.dialog.ProgressDialog;
import app.fragment.FragmentStack;
import app.listener.ResetListener;
import app.managers.ListingManager;
import app.managers.SettingsManager;
import app.navigation.FragmentNavigator;
import app.handler.ClickHandler;
import app.web.SlidingMenuFragment;
import app.web.helpers.CoreHolder;

import jp.co.kintetsudept.app.kintetsudept.R;
import jp.pridatia.app.Core.Views.HeaderView;

/**
 * Screen for a forgotten passcode. "forgot" asks for confirmation, then resets through ListingManager
 * (API-32). The clear callback clears the stored passcode and opens passcode registration in reset
 * mode.
 */
public class PasscodeResetFragment extends SlidingMenuFragment implements View.OnClickListener, ItemClickListener {
    private ClickHandler passcodeManager;
    private TextView mismatchText;
    private boolean busy;
    /**
     * The ListingManager instance fetched in onViewCreated. Its loadItems starts the reset request
     * and reports back through a ResetListener.
     */
    ListingManager passcodeSettings;
    private FragmentStack progressHelper;
    private FragmentNavigator fragmentNavigator;
    private CoreHolder cardHelper;
    int retryCount = 0;
    int attemptCount = 0;
    boolean locked = false;
    public AlertDialog dialog;

    /**
     * Same routing as the auto-passcode screen: removeFragment is called first when
     * SETTEI_TOP_SCREEN already exists, then a new MenuFragment is added under that tag.
     */
    private void openSettingsTop() {
        MenuFragment menuFragment = new MenuFragment();
        if (getRouter().hasScreen("SETTEI_TOP_SCREEN")) {
            getRouter().removeFragment(menuFragment);
        }
        getRouter().addFragmentInternal(menuFragment, true, false, "SETTEI_TOP_SCREEN");
    }

    private void bindButtons(View view) {
        setTabClickListeners(view, this);
        ((Button) view.findViewById(R.id.Cancelbutton)).setOnClickListener(this);
    }

    /**
     * The forgot button gets its own anonymous listener instead of this.onClick, so its taps never
     * reach the navigating check or the base footer handler.
     */
    private void bindForgotLink(View view) {
        ((Button) view.findViewById(R.id.forgot)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showResetConfirm();
            }
        });
    }

    /**
     * The progress dialog is queued on the shared session, not on progressHelper, so every
     * callback pops it from getSharedSession.
     */
    private void resetPasscode() {
        // Show the progress dialog before loading.
        ProgressDialog progressDialog = new ProgressDialog();
        getSharedSession().enqueue(progressDialog).pushPending("PROGRESS");

        ResetListener resetCallback = new ResetListener() {

            @Override
            public void reset(ApiResponse response) {
                getSharedSession().popTo("PROGRESS");
                showErrorDialog(dialog, response, null, true);
            }

            @Override
            public void invalidate() {
                getSharedSession().popTo("PROGRESS");
                // On invalidate, no local passcode state changes; only the update dialog is shown.
                showUpdateDialog(dialog);
            }

            @Override
            public void clear() {
                getSharedSession().popTo("PROGRESS");
                // API-32 has answered: only now are the passcode (and its lock), auto-lock and
                // the card count wiped.
                passcodeManager.savePasscode(getContext(), "");
                passcodeManager.setPasscodeMode(getContext(), 0);
                ListingManager.getInstance().count = 0;

                Fragment fragment = new PasscodeSetFragment();

                Bundle args = new Bundle();
                // The "reset" flag is passed to registration. If setArguments throws, the
                // exception is swallowed and the screen opens without the flag, under
                // PASSCODE_RESET_SCREEN.
                args.putBoolean("reset", true);
                try {
                    fragment.setArguments(args);
                }catch (IllegalStateException e){
                }
                getRouter().addFragmentInternal(fragment, true, false, "PASSCODE_RESET_SCREEN");
            }
        };

        passcodeSettings.loadItems(getContext(), resetCallback);
    }

    @Override
    protected void onMenuItemSelected(final int itemId) {
        int action = MenuRouter.navigate(getContext(), PasscodeResetFragment.this, itemId, -1);
        switch (action) {
            case 14:
                showExitDialog(dialog);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setMenuMode(1);
        View view = inflater.inflate(R.layout.activity_passcode_reset_view, container, false);
        return view;
    }
    /**
     * The confirm dialog is pushed under "PASSCODE" and both buttons pop that tag.
     */
    protected void showResetConfirm(){
        String descText = "パスコードを再設定します。";
        String confText = "よろしいですか？";
        String okButton = "設定する";
        String ngButton = "やり直す";
        OneTextTwoButtonDialog dialog1 = OneTextTwoButtonDialog.newInstance(descText, confText, okButton, ngButton, "");
        dialog1.setButtonListeners(new View.OnClickListener() {
                public void onClick(View v) {
                        // OK pops any "PROGRESS" entry on progressHelper, then the confirmation
                        // itself, and only then starts the reset, which queues a new progress
                        // dialog on the shared session.
                        progressHelper.popTo("PROGRESS");
                        getSharedSession().popTo("PASSCODE");
                        resetPasscode();
                }
            },
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // The retry button only closes the dialogs; no request is sent.
                        progressHelper.popTo("PROGRESS");
                        getSharedSession().popTo("PASSCODE");
                    }
                });
            getSharedSession().enqueue(dialog1).pushPending("PASSCODE");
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

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setNavigating(false);
        View rootView = getActivity().findViewById(R.id.container);
        rootView.setBackgroundResource(R.color.store_mode_background);
        fragmentNavigator = new FragmentNavigator(R.id.container, getParentFragmentManager());
        HeaderView header = (HeaderView) view.findViewById(R.id.header);
        bindHeader(header);
        passcodeManager = new ClickHandler();
        passcodeSettings = ListingManager.getInstance();
        progressHelper = new FragmentStack(getParentFragmentManager());
        fragmentNavigator = new FragmentNavigator(R.id.container, getParentFragmentManager());
        cardHelper = new CoreHolder(getContext());
        fragmentNavigator.setAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        mismatchText = (TextView) view.findViewById(R.id.mismatch_text);
        bindForgotLink(view);
        bindButtons(view);
        busy = false;
    }

    @Override
    public boolean handlePush(SettingsManager settings) {
        return false;
    }

    @Override
    public void onClick(View view) {
        // A tap that arrives while a navigation is in progress does nothing.
        if(isNavigating()) {
            return;
        }
        if (view.getId() == R.id.Cancelbutton) {
            openSettingsTop();
        }
        // Every tap, Cancel included, also reaches the base footer handler.
        super.onFooterClick(view, passcodeManager, dialog);
    }
}
