/*
 * Maps a numbered side-menu selection onto a screen change in the router of the given
 * SlidingMenuFragment, or onto an external browser intent. Most numbers create a new fragment and
 * add it under a screen tag, and some first clear the shared session or pop the router to its top.
 * Selection 2 checks the passcode lock through ClickHandler and then either shows one shared error
 * dialog or opens the passcode screen. The caller learns from the return value whether the
 * selection was a repeat or which number was handled.
 */
package app.list;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.handler.ClickHandler;
import app.managers.UrlManager;
import app.web.SlidingMenuFragment;
import app.web.WebMenuFragment2;
import jp.co.kintetsudept.app.kintetsudept.R;

public class MenuRouter {
    /**
     * Static and kept across calls, so picking item 2 again while the lock dialog is up does not
     * stack a second dialog.
     */
    public static AlertDialog lockedDialog;

    /**
     * Returns -1 when menuItem equals currentItem, otherwise menuItem itself, including numbers no
     * case handles. With currentItem -1 and menuItem 14, no case matches, so 14 comes back unchanged
     * and the caller treats it as its exit signal.
     */
    public static int navigate(Context context, SlidingMenuFragment fragment, int menuItem, int currentItem) {
        // Created per call; it is only consulted for the lock state in case 2.
        ClickHandler helper = new ClickHandler();
        // Selecting the item that is already shown does nothing
        if (menuItem == currentItem) {
            return -1;
        }
        // Numbers outside 0 to 13 match no case and reach the return with nothing done.
        switch (menuItem) {
            case 0:
                // Clears every queued session entry and pops the router back to its first screen.
                fragment.getSharedSession().popAll();
                fragment.getRouter().popToTop();
                break;
            case 1: {
                CouponsFragment couponFragment = new CouponsFragment();
                // If the router finds a matching coupon screen, it is removed before the fresh one
                // is added under the same tag.
                Fragment existing = fragment.getRouter().findFragment(couponFragment);
                if (existing != null) {
                    fragment.getRouter().removeFragment(existing);
                }
                fragment.getRouter().addFragmentInternal(couponFragment, true, false, "COUPONS_TOP_SCREEN");
                break;
            }
            case 2: {
                // When locked, a new error dialog is built only if none is showing; one already on
                // screen is left alone.
                if (helper.isLocked(context)) {
                    if (lockedDialog != null && lockedDialog.isShowing()) {
                    } else {
                        // The reference to the earlier, no longer showing dialog is dropped before
                        // a new one is built and shown.
                        lockedDialog = null;
                        lockedDialog = new AlertDialog.Builder(context)
                            .setTitle("エラー")
                            .setMessage(context.getString(R.string.passcode_input_locked))
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                // The OK handler has no work; AlertDialog closes itself after a
                                // button click.
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            }).show();
                        break;
                    }
                } else {
                    // When not locked, pending session entries are cleared and the passcode screen
                    // opens with the "cards" flag set in its arguments.
                    fragment.getSharedSession().popAll();
                    PasscodeErrorFragment2 passcodeFragment = new PasscodeErrorFragment2();
                    Bundle args = new Bundle();
                    args.putBoolean("cards", true);
                    passcodeFragment.setArguments(args);
                    fragment.getRouter().addFragmentInternal(passcodeFragment, true, false, "PASSCODE_SCREEN");
                }
                break;
            }
            case 3:
                StoresFragment storesFragment = new StoresFragment();
                fragment.getRouter().addFragmentInternal(storesFragment, true, false, "STORE_TOP_SCREEN");
                break;
            case 4: {
                // Hands the shop page to whatever app handles ACTION_VIEW, leaving the router
                // untouched.
                Uri url = Uri.parse("https://shop.example/shop/default.aspx?ismodesmartphone=on");
                context.startActivity(new Intent(Intent.ACTION_VIEW, url));
                break;
            }
            case 5:
                MileFragment mileFragment = new MileFragment();
                fragment.getRouter().addFragmentInternal(mileFragment, true, false, "MILE_TOP_SCREEN");
                break;
            case 6: {
                fragment.getSharedSession().popAll();
                TopicsFragment topicsFragment = new TopicsFragment();
                Bundle args2 = new Bundle();
                // The "mame" flag reaches the topics screen on both branches below.
                args2.putBoolean("mame", true);
                // With the topics base screen already on the router, the existing fragment takes
                // the arguments and switches tab, then the router pops to top; otherwise a new one
                // is added. The cast expects findFragment to return a TopicsFragment here.
                if (fragment.getRouter().hasScreen("TOPICS_TOP_BASE_SCREEN")) {
                    TopicsFragment existingTopics = (TopicsFragment) fragment.getRouter().findFragment(topicsFragment);
                    existingTopics.setArguments(args2);
                    existingTopics.setSwitchingTab();
                    fragment.getRouter().popToTop();
                } else {
                    topicsFragment.setArguments(args2);
                    fragment.getRouter().addFragmentInternal(topicsFragment, true, false, "TOPICS_TOP_SCREEN");
                }
                break;
            }
            case 7:
                LinksFragment linksFragment = new LinksFragment();
                fragment.getRouter().addFragmentInternal(linksFragment, true, false, "LINK_TOP_SCREEN");
                break;
            case 8:
                QrScanFragment qrFragment = new QrScanFragment();
                // The scanner is added under the web topics tag rather than a tag of its own.
                fragment.getRouter().addFragmentInternal(qrFragment, true, false, "WEB_TOPICS_SCREEN");
                break;
            case 9: {
                // Cases 9, 11, 12 and 13 differ only in the id looked up in UrlManager; each opens
                // a new web menu screen on that URL under the same tag.
                WebMenuFragment2 webFragment1 = new WebMenuFragment2();
                webFragment1.openPageByUrl(UrlManager.getInstance().getUrlById("WEB-16").getUrl());
                fragment.getRouter().addFragmentInternal(webFragment1, true, false, "WEB_MENU_SCREEN");
                break;
            }
            case 10: {
                MenuFragment settingsFragment = new MenuFragment();
                if (fragment.getRouter().hasScreen("SETTEI_TOP_SCREEN")) {
                    fragment.getRouter().removeFragment(settingsFragment);
                }
                fragment.getRouter().addFragmentInternal(settingsFragment, true, false, "SETTEI_TOP_SCREEN");
                break;
            }
            case 11: {
                WebMenuFragment2 webFragment2 = new WebMenuFragment2();
                webFragment2.openPageByUrl(UrlManager.getInstance().getUrlById("WEB-10").getUrl());
                fragment.getRouter().addFragmentInternal(webFragment2, true, false, "WEB_MENU_SCREEN");
                break;
            }
            case 12: {
                WebMenuFragment2 webFragment3 = new WebMenuFragment2();
                webFragment3.openPageByUrl(UrlManager.getInstance().getUrlById("WEB-11").getUrl());
                fragment.getRouter().addFragmentInternal(webFragment3, true, false, "WEB_MENU_SCREEN");
                break;
            }
            case 13: {
                WebMenuFragment2 webFragment4 = new WebMenuFragment2();
                webFragment4.openPageByUrl(UrlManager.getInstance().getUrlById("WEB-13").getUrl());
                fragment.getRouter().addFragmentInternal(webFragment4, true, false, "WEB_MENU_SCREEN");
                break;
            }
        }
        // Returned even when no case matched, which is how callers spot numbers that only they
        // handle, such as 14.
        return menuItem;
    }
}
