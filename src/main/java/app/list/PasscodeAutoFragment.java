/*
 * Settings screen that chooses whether passcode entry is used. OK opens passcode registration with
 * the "auto" flag when no passcode is stored, or the passcode screen when one is. NG works only
 * while the passcode is enabled: it asks for confirmation, then sets the passcode mode to 0.
 * Cancel returns to the settings top menu. onViewCreated creates the ClickHandler, FragmentStack
 * and FragmentNavigator before it binds the buttons, and onPause and onResume rely on those
 * objects already existing. Footer taps and side-menu items go to the base class.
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

import app.callback.ItemClickListener;
import app.dialog.OneTextTwoButtonDialog;
import app.fragment.FragmentStack;
import app.managers.SettingsManager;
import app.navigation.FragmentNavigator;
import app.handler.ClickHandler;
import app.web.SlidingMenuFragment;
import app.web.helpers.CoreHolder;

import jp.co.kintetsudept.app.kintetsudept.R;
import jp.pridatia.app.Core.Views.HeaderView;

public class PasscodeAutoFragment extends SlidingMenuFragment implements View.OnClickListener, ItemClickListener {
    /**
     * Created in onViewCreated before bindButtons runs. bindButtons, the NG confirmation listener
     * and onClick all read or change passcode state through it.
     */
    private ClickHandler passcodeManager;
    /**
     * Kept as a field so the confirmation dialog can recolour the NG button after passcode use is
     * turned off.
     */
    Button ngButton;
    private TextView mismatchText;
    private FragmentNavigator fragmentNavigator;
    private FragmentStack pageHelper;
    private boolean loaded;
    private CoreHolder cardHelper;
    int retryCount = 0;
    int attemptCount = 0;
    boolean locked = false;
    public AlertDialog dialog;

    /**
     * Before the MenuFragment is added under SETTEI_TOP_SCREEN, removeFragment is called with the
     * new instance, but only when the router already reports a screen with that tag.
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
        ((Button) view.findViewById(R.id.OKbutton)).setOnClickListener(this);
        ngButton = (Button) view.findViewById(R.id.NGbutton);
        ngButton.setOnClickListener(this);
        // NG shows default_color only while passcode use is enabled. Otherwise it keeps its layout
        // background, which matches onClick, where NG does nothing unless use is enabled.
        if (passcodeManager.isPasscodeEnabled(getContext())) {
            ngButton.setBackgroundResource(R.color.default_color);
        }
    }

    /**
     * Builds a two-button confirmation whose text is the pass_code_auto string. If that string is
     * empty, the OK label also becomes empty.
     */
    private void showAutoConnectDialog() {

        // タイトルから 確認モーダルのタイトルとテキストとボタン名の設定
        String titleText = getString(R.string.pass_code_auto);
        String titleOK = getString(R.string.go_passauto_ok);
        String titleNG = getString(R.string.go_passauto_ng);
        OneTextTwoButtonDialog dialogFragment = OneTextTwoButtonDialog.newInstance(
                "", titleText, titleText.length() == 0 ? "" : titleOK, titleNG, "");
        dialogFragment.setButtonListeners(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both buttons dismiss the dialog by popping "CONNECTION_AUTO", the tag it
                        // was queued under, so the two tags must stay equal. OK also recolours NG
                        // with inputUnnecessaryCancel, so the screen shows the new mode without a
                        // reload.
                        getSharedSession().popTo("CONNECTION_AUTO");
                        // パスコード設定を0に戻す
                        passcodeManager.setPasscodeMode(getContext(), 0);
                        ngButton.setBackgroundResource(R.color.inputUnnecessaryCancel);
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // CANCEL タッチ ダイアログを閉じて、何もしない
                        getSharedSession().popTo("CONNECTION_AUTO");
                    }
                }
        );
        // The dialog is queued on the shared session rather than on pageHelper, which is why both
        // listeners pop it from getSharedSession.
        getSharedSession().enqueue(dialogFragment).pushPending("CONNECTION_AUTO");

    }

    @Override
    protected void onMenuItemSelected(final int itemId) {
        // Only router result 14 is acted on here, by showing the exit dialog. Any other result
        // needs nothing further from this screen.
        int action = MenuRouter.navigate(getContext(), PasscodeAutoFragment.this, itemId, -1);
        switch (action) {
            case 14:
                showExitDialog(dialog);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setMenuMode(1);
        View view = inflater.inflate(R.layout.activity_passcode_auto_view, container, false);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        pageHelper.pause();
        fragmentNavigator.pauseQueue();
    }

    @Override
    public void onItemClick(View view, int position) {

    }

    @Override
    public void onResume() {
        super.onResume();
        pageHelper.resume();
        fragmentNavigator.resumeQueue();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onClick returns early while the navigating flag is set, so clearing it here lets this
        // screen accept taps.
        setNavigating(false);
        View rootView = getActivity().findViewById(R.id.container);
        rootView.setBackgroundResource(R.color.store_mode_background);
        fragmentNavigator = new FragmentNavigator(R.id.container, getParentFragmentManager());
        HeaderView header = (HeaderView) view.findViewById(R.id.header);
        bindHeader(header);
        passcodeManager = new ClickHandler();
        pageHelper = new FragmentStack(getParentFragmentManager());
        fragmentNavigator = new FragmentNavigator(R.id.container, getParentFragmentManager());
        cardHelper = new CoreHolder(getContext());
        fragmentNavigator.setAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        mismatchText = (TextView) view.findViewById(R.id.mismatch_text);
        setupLayoutExtras(view);
        bindButtons(view);
        loaded = false;
    }

    private void setupLayoutExtras(View view) {
    }

    @Override
    public boolean handlePush(SettingsManager settings) {
        return false;
    }

    @Override
    public void onClick(View view) {
        // A tap that arrives while a navigation is in progress does nothing.
        if (isNavigating()) {
            return;
        }
        if (view.getId() == R.id.Cancelbutton) {
            openSettingsTop();
        }

        if (view.getId() == R.id.OKbutton) {
            // パスコードが設定済みかどうかの判定
            boolean isSetting = passcodeManager.hasPasscode(getContext());
            if (!isSetting) {
                // 設定済みでない場合は パスコード新規登録画面
                Fragment fragment = new PasscodeSetFragment();
                Bundle args = new Bundle();
                args.putBoolean("auto", true);
                // If setArguments throws, the exception is swallowed and the registration screen
                // opens without the "auto" flag.
                try {
                    fragment.setArguments(args);
                } catch (IllegalStateException e) {
                }
                getRouter().addFragmentInternal(fragment, true, false, "PASSCODE_SET_SCREEN");
            } else {
                Fragment fragment = new PasscodeFragment();
                getRouter().addFragmentInternal(fragment, true, false, "PASSCODE_RESET_SCREEN");
            }

        }

        if (view.getId() == R.id.NGbutton) {
            // パスコード使わないへ設定可能な場合のみ確認モーダルを表示
            if (passcodeManager.isPasscodeEnabled(getContext())) {
                showAutoConnectDialog();
            }
        }
        // Every tap reaches the base footer handler after the checks above, including taps on
        // Cancel, OK and NG.
        super.onFooterClick(view, passcodeManager, dialog);
    }
}
