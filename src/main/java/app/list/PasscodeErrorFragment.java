/*
 * Screen whose only action of its own is a link that opens PasscodeResetFragment. onViewCreated
 * wires the header, the link and the footer tabs, and creates the FragmentStack and
 * FragmentNavigator that onPause and onResume pause and resume. Footer taps and side-menu items go
 * to the base class.
 */
package app.list;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import app.callback.ItemClickListener;
import app.fragment.FragmentStack;
import app.managers.SettingsManager;
import app.navigation.FragmentNavigator;
import app.handler.ClickHandler;
import app.web.SlidingMenuFragment;

import jp.co.kintetsudept.app.kintetsudept.R;
import jp.pridatia.app.Core.Views.HeaderView;

public class PasscodeErrorFragment extends SlidingMenuFragment implements View.OnClickListener, ItemClickListener {
    private ClickHandler passcodeManager;
    private FragmentStack progressHelper;
    private FragmentNavigator fragmentNavigator;
    private boolean loaded;
    int retryCount = 0;
    int attemptCount = 0;
    boolean locked = false;
    public AlertDialog dialog;

    /**
     * moveText is a LinearLayout, so a tap anywhere on the row counts, not only a tap on its text.
     */
    private void bindMoveLink(View view) {
        setTabClickListeners(view, this);
        ((LinearLayout) view.findViewById(R.id.moveText)).setOnClickListener(this);
    }

    @Override
    protected void onMenuItemSelected(final int itemId) {
        // As on the other passcode screens, only router result 14 is handled, by showing the exit
        // dialog.
        int action = MenuRouter.navigate(getContext(), PasscodeErrorFragment.this, itemId, -1);
        switch (action) {
            case 14:
                showExitDialog(dialog);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setMenuMode(1);
        View view = inflater.inflate(R.layout.activity_passcode_err_view, container, false);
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

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View rootView = getActivity().findViewById(R.id.container);
        rootView.setBackgroundResource(R.color.store_mode_background);
        fragmentNavigator = new FragmentNavigator(R.id.container, getParentFragmentManager());
        HeaderView header = (HeaderView) view.findViewById(R.id.header);
        bindHeader(header);
        progressHelper = new FragmentStack(getParentFragmentManager());
        passcodeManager = new ClickHandler();
        bindMoveLink(view);
        loaded = false;

    }

    @Override
    public boolean handlePush(SettingsManager settings) {
        return false;
    }

    @Override
    public void onClick(View view) {
        // The reset screen is added under CARDS_TOP_SCREEN, the same tag PasscodeFragment2 uses
        // for its forget button.
        if (view.getId() == R.id.moveText) {
            Fragment fragment = new PasscodeResetFragment();
            getRouter().addFragmentInternal(fragment, true, false, "CARDS_TOP_SCREEN");
        }
        // This screen never checks the navigating flag and clears it on every tap, so no tap is
        // blocked here.
        setNavigating(false);

        // Every tap, including the link, also reaches the base footer handler.
        super.onFooterClick(view, passcodeManager, dialog);
    }
    /**
     * Back is always consumed. With a non-null getArguments() it goes to the passcode error flow, or to the
     * top when no PASSCODE_SCREEN exists.
     */
    @Override
    public boolean handleBackPress() {
        // The base class is asked first; this screen's own routing runs only when the base class
        // declines.
        if (super.handleBackPress()) return true;
        // Without arguments nothing happens, but true is still returned, so back leaves this
        // screen showing.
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
