/*
 * Shows a settings-menu screen with a header, a fixed version string and a Cancel button. Cancel
 * brings the menu screen back under the "SETTEI_TOP_SCREEN" tag, and menu items are handled by
 * MenuRouter, which can lead to the exit dialog. Every click on this screen, including Cancel, is
 * also passed to the base class's onFooterClick together with the shared click handler and dialog.
 */
package app.list;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.callback.ItemClickListener;
import app.handler.ClickHandler;
import app.managers.SettingsManager;
import app.web.SlidingMenuFragment;
import jp.co.kintetsudept.app.kintetsudept.R;
import jp.pridatia.app.Core.Views.HeaderView;

public class VersionFragment extends SlidingMenuFragment implements android.view.View.OnClickListener, ItemClickListener {
    /**
     * Handed to showExitDialog and onFooterClick, so both use this same field.
     */
    public AlertDialog dialog;

    private ClickHandler helper;

    private void showTopScreenSetting() {
        MenuFragment settingFragment = new MenuFragment();
        // When the router already holds that tag, removeFragment runs before the new MenuFragment is
        // shown under it.
        if(getRouter().hasScreen("SETTEI_TOP_SCREEN")) {
            getRouter().removeFragment(settingFragment);
        }
        getRouter().addFragmentInternal(settingFragment, true,false, "SETTEI_TOP_SCREEN");
    }

    private void setupCancelButton(View view) {
        setTabClickListeners(view, this);
        Button Cancelbutton = (Button) view.findViewById(R.id.Cancelbutton);
        Cancelbutton.setOnClickListener(this);
    }

    @Override
    protected void onMenuItemSelected(int id) {
        // Only a result of 14 from MenuRouter.navigate leads to the exit dialog.
        if ( MenuRouter.navigate(getContext(), this, id, -1 ) == 14 ) {
            showExitDialog(dialog);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The menu mode is set before the layout is inflated.
        setMenuMode(1);
        return inflater.inflate(R.layout.activity_version_view, container, false);
    }

    @Override
    public void onItemClick(View view, int listIndex) {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Cleared on each view creation, because onClick ignores every tap while isNavigating is
        // true.
        setNavigating(false);

		getActivity().findViewById(R.id.container).setBackgroundResource(R.color.store_mode_background);

        // Created here and passed to onFooterClick on every click, so a click before onViewCreated
        // would pass null.
        helper = new ClickHandler();

        HeaderView headerView = view.findViewById(R.id.header);
        bindHeader(headerView);

        TextView version = view.findViewById(R.id.versiontext);
        version.setText("1.0.25");

        setupCancelButton(view);
    }

    @Override
    public boolean handlePush(SettingsManager settingsManager) {
        return false;
    }

    @Override
    public void onClick(View view) {
        // While a screen change is in progress, every click is dropped, including the footer
        // handling.
        if (isNavigating()) {
            return;
        }

        if ( view.getId() == R.id.Cancelbutton ) {
            showTopScreenSetting();
        }

        // Runs for every click that gets past the navigation check, after Cancel has already
        // brought back the menu screen.
        super.onFooterClick(view, helper, dialog);
    }
}
