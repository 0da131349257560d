/*
 * Holds one SlidingMenu found by attach and forwards calls to it. Every other method checks the
 * stored menu for null, so calls made before attach, or after an attach that found no menu, do
 * nothing. The reference is looked up only in attach, so a new activity needs attach again.
 */
package app.menu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import jp.co.kintetsudept.app.kintetsudept.R;

/**
 * Drives the side menu that MainActivity attaches to itself (R.id.slide_menu) for the screen on
 * show: its rows (R.id.menu_list, in MenuRouter's order), its listeners, its look and whether it
 * shows. Until attach finds the menu, every call does nothing.
 */
public class SlidingMenuController {
    private final FragmentActivity activity;
    /**
     * Replaced on every attach; null when no menu was found.
     */
    private SlidingMenu menu;

    public SlidingMenuController(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Finds the menu in the activity of context (else in the one given at construction) and gives
     * its rows the background of the screen mode: 1 (native screens) as their container, else the
     * web pages' one.
     */
    public void attach(Context context, int mode) {
        // A context that is not an Activity, such as an application context, falls back to the
        // activity given at construction.
        Activity host = context instanceof Activity ? (Activity) context : activity;
        menu = host == null ? null : (SlidingMenu) host.findViewById(R.id.slide_menu);
        if (menu == null) return;
        // Mode 1 gives background_color; any other mode gives user_mode_background.
        menu.findViewById(R.id.menu_list).setBackgroundResource(
                mode == 1 ? R.color.background_color : R.color.user_mode_background);
    }

    public SlidingMenu getSlidingMenu() {
        return menu;
    }

    /** True while the menu found by attach is in a shown window (false once its activity is gone). */
    public boolean isAttached() {
        // isAttachedToWindow turns false once the menu's window is gone, even though the reference
        // is still held.
        return menu != null && menu.isAttachedToWindow();
    }

    public boolean isMenuOpen() {
        return menu != null && menu.isMenuShowing();
    }

    public void open() {
        if (menu != null) menu.showMenu();
    }

    /** Closes the menu: sliding back when animate is true, at once when false. */
    public void close(boolean animate) {
        if (menu != null) menu.showContent(animate);
    }

    /** Whether a tap on the content beside the open menu closes it. */
    public void setSwipeEnabled(boolean enabled) {
        if (menu != null) menu.setSlidingEnabled(enabled);
    }

    /** A black shadow, depth tenths opaque and width pixels wide, along the moved content. */
    public void setShadow(int depth, int width) {
        // Alpha is 255 * depth / 10 in integer arithmetic with the multiply done first: depth 5
        // gives 127 and depth 10 gives 255.
        if (menu != null) menu.setShadow(Color.argb(255 * depth / 10, 0, 0, 0), width);
    }

    public void setItemClickListener(AdapterView.OnItemClickListener listener) {
        // The row list is looked up inside the menu on each call and must be a ListView.
        if (menu == null) return;
        ((ListView) menu.findViewById(R.id.menu_list)).setOnItemClickListener(listener);
    }

    public void setOnOpenedListener(SlidingMenu.OnOpenedListener listener) {
        if (menu != null) menu.setOnOpenedListener(listener);
    }

    public void setOnCloseListener(SlidingMenu.OnCloseListener listener) {
        if (menu != null) menu.setOnCloseListener(listener);
    }

    public void setOnClosedListener(SlidingMenu.OnClosedListener listener) {
        if (menu != null) menu.setOnClosedListener(listener);
    }
}
