/*
 * Base for app screens that handles the footer tab bar, screen navigation and error dialogs.
 * Footer taps go through onFooterClick. It empties the fragment stack shared through ConfigHolder,
 * then pushes a new top screen with the FragmentNavigator that getRouter builds on first use.
 * Error dialogs turn an ApiResponse code into a title, message and button label with
 * buildErrorContent. showErrorDialog then picks the positive-button listener from connectivity and
 * that code. selectedTab decides which footer icon highlightSelectedTab switches to its "on"
 * image.
 */
package app.web;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import app.fragment.FragmentStack;
import app.handler.ClickHandler;
import app.web.helpers.SdkFacade;
import app.list.CouponsFragment;
import app.list.PasscodeErrorFragment2;
import app.list.StoresFragment;
import app.managers.ConfigHolder;
import app.managers.UrlManager;
import app.managers.UserSession;
import app.coupon.model.ApiResponse;
import app.navigation.FragmentNavigator;

import java.util.HashMap;
import java.util.Map;

import jp.co.kintetsudept.app.kintetsudept.R;
import jp.pridatia.app.Core.Views.ExtendWebView;

/**
 * The stack that getSharedSession returns is held by ConfigHolder, not by this instance, so every
 * fragment that calls it sees the same stack.
 */
public abstract class BaseFragment extends Fragment {
    /**
     * Left null until the first getRouter call.
     */
    private FragmentNavigator router;
    public boolean navigating;
    /**
     * -1 means no tab is highlighted, and highlightSelectedTab ignores any value outside 0 to 3.
     */
    public int selectedTab = -1;

    /**
     * Returns a map with keys "title", "message" and "button". The title defaults to an empty
     * string and the button to go_close. Being offline overrides the code: the message becomes
     * err_code_ngconext whatever the code is. Example: online with code 404 gives an empty title,
     * err_code_404 and go_close. Code 500 matches no case, so it gets the 400_500 title and
     * message with go_close.
     */
    private Map<String, String> buildErrorContent(int code) {
        getString(R.string.splash_connect_error);
        String button = getString(R.string.go_close);
        String title = "";
        String message;
        if (isNetworkConnected()) {
            if (code == -1) {
                title = getString(R.string.error_has_update);
                message = getString(R.string.err_code_xxx);
                button = getString(R.string.go_store);
            } else if (code == 205) {
                message = getString(R.string.err_code_205);
                button = getString(R.string.re_load);
            } else if (code == 410) {
                message = getString(R.string.err_code_410);
                button = getString(R.string.go_close_app);
            } else if (code == 590) {
                title = getString(R.string.error_code_590_title);
                message = getString(R.string.err_code_590);
            } else if (code == 403) {
                message = getString(R.string.err_code_403);
                button = getString(R.string.re_load);
            } else if (code == 404) {
                message = getString(R.string.err_code_404);
            } else {
                title = getString(R.string.error_code_400_500_title);
                message = getString(R.string.err_code_400_500);
            }
        } else {
            message = getString(R.string.err_code_ngconext);
        }
        // showErrorDialog reads these three keys back by name, so the keys must stay in step with
        // it.
        HashMap map = new HashMap();
        map.put("title", title);
        map.put("message", message);
        map.put("button", button);
        return map;
    }

    /**
     * Passes a new ApiResponse and useReloadListener false. The caller's listener runs only if
     * showErrorDialog picks the branch that uses it. When that listener runs, it opens the page
     * for id "WEB-19" in a SubWebViewFragment.
     */
    public void showUpdateDialog(AlertDialog alertDialog) {
        showErrorDialog(alertDialog, new ApiResponse(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The tap can arrive after the fragment has been detached, and getRouter needs the
                // parent fragment manager, which a detached fragment does not have.
                if (BaseFragment.this.getActivity() != null && BaseFragment.this.isAdded()) {
                    SubWebViewFragment subWebViewFragment = new SubWebViewFragment();
                    subWebViewFragment.openUpdatePage(UrlManager.getInstance().getUrlById("WEB-19").getUrl(), "WEB_PAGE_UPPDATE_KEY");
                    BaseFragment.this.getRouter().addFragmentInternal(subWebViewFragment, true, false, "WEB_UPPDATE");
                }
            }
        }, false);
    }

    /**
     * The router is created once, on R.id.container in the parent fragment manager. The slide
     * animations are set again on every call, not only when it is created.
     */
    public final FragmentNavigator getRouter() {
        if (this.router == null) {
            this.router = new FragmentNavigator(R.id.container, getParentFragmentManager());
        }
        this.router.setAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        return this.router;
    }

    /**
     * Replaces the stored stack with a new one on this fragment's parent manager when it is null
     * or empty, so an empty stack is never returned unchanged.
     */
    public FragmentStack getSharedSession() {
        ConfigHolder.getInstance();
        if (ConfigHolder.getConfig() == null) {
            ConfigHolder.setConfig(new FragmentStack(getParentFragmentManager()));
        }
        if (ConfigHolder.getConfig().size() == 0) {
            ConfigHolder.setConfig(new FragmentStack(getParentFragmentManager()));
        }
        return ConfigHolder.getConfig();
    }

    protected final boolean isNavigating() {
        return this.navigating;
    }

    /**
     * Returns false when there is no active network or when isConnected throws.
     */
    public boolean isNetworkConnected() {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (activeNetworkInfo != null) {
            try {
                return activeNetworkInfo.isConnected();
            } catch (Exception unused) {
            }
        }
        return false;
    }

    /**
     * The id checks are separate ifs, but a view has one id, so at most one branch runs per tap.
     * Every branch except netShop sets navigating before it changes the stacks.
     */
    public void onFooterClick(View v, ClickHandler clickHandler, AlertDialog alertDialog) {
        // Home pushes no screen. It only empties the shared stack and pops the router back to its
        // top.
        if (v.getId() == R.id.home) {
            this.navigating = true;
            getSharedSession().popAll();
            getRouter().popToTop();
        }
        if (v.getId() == R.id.cards) {
            this.navigating = true;
            // When locked, the flag is cleared and the dialog is shown. Nothing is popped or
            // pushed.
            if (clickHandler.isPasscodeLocked(getContext())) {
                this.navigating = false;
                showPasscodeLockedDialog(alertDialog);
            } else {
                getSharedSession().popAll();
                PasscodeErrorFragment2 passcodeErrorFragment2 = new PasscodeErrorFragment2();
                Bundle bundle = new Bundle();
                bundle.putBoolean("cards", true);
                // If setArguments throws IllegalStateException, the selectedTab assignment is
                // skipped but the fragment is still pushed.
                try {
                    passcodeErrorFragment2.setArguments(bundle);
                    // Tab 1 is the cards icon in highlightSelectedTab.
                    passcodeErrorFragment2.selectedTab = 1;
                } catch (IllegalStateException unused) {
                }
                getRouter().addFragmentInternal(passcodeErrorFragment2, true, false, "PASSCODE_SCREEN");
            }
        }
        if (v.getId() == R.id.coupons) {
            this.navigating = true;
            getSharedSession().popAll();
            CouponsFragment couponsFragment = new CouponsFragment();
            // Any fragment the router reports as matching the new CouponsFragment is removed
            // first, so a second coupons screen is not stacked on an older one.
            Fragment existingFragment = getRouter().findFragment(couponsFragment);
            if (existingFragment != null) {
                getRouter().removeFragment(existingFragment);
            }
            getRouter().addFragmentInternal(couponsFragment, true, false, "COUPONS_TOP_SCREEN");
        }
        if (v.getId() == R.id.store) {
            this.navigating = true;
            getSharedSession().popAll();
            getRouter().addFragmentInternal(new StoresFragment(), true, false, "STORE_TOP_SCREEN");
        }
        // netShop leaves navigating and both stacks unchanged and hands the link to another app
        // through openUrl.
        if (v.getId() == R.id.netShop) {
            openUrl("https://shop.example/shop/default.aspx?ismodesmartphone=on");
        }
    }

    /**
     * Null or empty URLs are ignored. Anything else is sent as an ACTION_VIEW intent from this
     * fragment's context.
     */
    public void openUrl(String url) {
        if (url == null || url.length() == 0) {
            return;
        }
        Uri uri = Uri.parse(url);
        Intent intent = new Intent("android.intent.action.VIEW", uri);
        getContext().startActivity(intent);
    }

    /**
     * The local i first holds the tab and is then reused for the drawable id. Example: selectedTab
     * 2 sets footer_coupon_on on the coupons view. Only the selected icon is changed, and the
     * others keep whatever image they have.
     */
    public void highlightSelectedTab(View view) {
        int i = this.selectedTab;
        if (i < 0 || i > 3) {
            return;
        }
        ImageView imageView = new ImageView(getContext());
        int tab = this.selectedTab;
        if (tab == 0) {
            imageView = (ImageView) view.findViewById(R.id.home);
            i = R.drawable.footer_home_on;
        } else if (tab == 1) {
            imageView = (ImageView) view.findViewById(R.id.cards);
            i = R.drawable.footer_member_on;
        } else if (tab == 2) {
            imageView = (ImageView) view.findViewById(R.id.coupons);
            i = R.drawable.footer_coupon_on;
        } else {
            if (tab != 3) {
                return;
            }
            imageView = (ImageView) view.findViewById(R.id.store);
            i = R.drawable.footer_store_on;
        }
        imageView.setImageResource(i);
    }

    protected final void setSelectedTab(int tab) {
        this.selectedTab = tab;
    }

    /**
     * All five footer views, netShop included, get the same listener. Each of the five ids must
     * exist under view.
     */
    public void setTabClickListeners(View view, View.OnClickListener onClickListener) {
        for (ImageView imageView : new ImageView[]{(ImageView) view.findViewById(R.id.home), (ImageView) view.findViewById(R.id.cards), (ImageView) view.findViewById(R.id.coupons), (ImageView) view.findViewById(R.id.store), (ImageView) view.findViewById(R.id.netShop)}) {
            imageView.setOnClickListener(onClickListener);
        }
    }

    protected final void setNavigating(boolean navigating) {
        this.navigating = navigating;
    }

    /**
     * Returns without a dialog when the fragment is detached or the given dialog is showing. The
     * given dialog is only checked; it is never shown or dismissed, and the new dialog is not
     * kept. The 205 side effect below runs before the dialog is shown, whichever button is tapped
     * later.
     */
    public void showErrorDialog(AlertDialog alertDialog, final ApiResponse apiResponse, final DialogInterface.OnClickListener onClickListener, boolean useReloadListener) {
        if (getActivity() == null || !isAdded() || alertDialog != null && alertDialog.isShowing()) {
            return;
        }
        Map<String, String> content = buildErrorContent(apiResponse.getCode());
        String title = content.get("title");
        String message = content.get("message");
        String button = content.get("button");
        // Code 205 with a migrated user id replaces and persists the session user id. If the
        // resulting id is non-empty, the SDK is then started again with the session token.
        if (apiResponse.getCode() == 205 && !TextUtils.isEmpty(apiResponse.getMigratedUserId())) {
            UserSession userSession = UserSession.getInstance();
            userSession.setUserId(apiResponse.getMigratedUserId());
            userSession.saveUserId(getContext());
            if (userSession.getUserId().length() > 0) {
                new SdkFacade().initSdk(getContext(), userSession.getToken());
            }
        }
        // A tap pops every router fragment only for codes 205 and 403. Any other code just closes
        // the dialog.
        DialogInterface.OnClickListener reloadListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                int code = apiResponse.getCode();
                if (code == 205 || code == 403) {
                    BaseFragment.this.getRouter().popAll();
                }
            }
        };
        // Clears the menu controller before the activity finishes and its task is removed.
        DialogInterface.OnClickListener closeAppListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                SlidingMenuFragment.clearMenuController();
                BaseFragment.this.getActivity().finishAndRemoveTask();
            }
        };
        // The title can be the empty string from buildErrorContent.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setTitle(title);
        builder.setMessage(message);
        // The order matters. Offline or -1 always uses the caller's listener, and 410 always
        // closes the app. Only after that does useReloadListener choose reloadListener over the
        // caller's listener with a re_load label.
        if (!isNetworkConnected() || apiResponse.getCode() == -1) {
            builder.setPositiveButton(button, onClickListener);
        } else if (apiResponse.getCode() == 410) {
            builder.setPositiveButton(button, closeAppListener);
        } else if (useReloadListener) {
            // Example: online with code 403 and useReloadListener true gives the mapped re_load
            // label, and a tap pops the router back.
            builder.setPositiveButton(button, reloadListener);
        } else {
            builder.setPositiveButton(getString(R.string.re_load), onClickListener);
        }
        builder.show();
    }

    /**
     * Skipped when the given dialog is showing. The OK listener does nothing, so a tap only closes
     * the dialog.
     */
    public void showPasscodeLockedDialog(AlertDialog alertDialog) {
        if (alertDialog == null || !alertDialog.isShowing()) {
            new AlertDialog.Builder(getContext()).setTitle("\u30a8\u30e9\u30fc").setMessage(getString(R.string.passcode_input_locked)).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            }).show();
        }
    }

    /**
     * Needs a context and an attached fragment, then shows the 404 message with a single negative
     * close button.
     */
    public void showNotFoundDialog(AlertDialog alertDialog, final ExtendWebView extendWebView) {
        if (getContext() == null) {
            return;
        }
        if (getActivity() == null || !isAdded()) {
            return;
        }
        String message = getString(R.string.err_code_404);
        String closeLabel = getString(R.string.go_close);
        if (alertDialog == null || !alertDialog.isShowing()) {
            new AlertDialog.Builder(getContext()).setMessage(message).setNegativeButton(closeLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Checked again at tap time because the fragment may have been detached while
                    // the dialog was open.
                    if (BaseFragment.this.getActivity() == null || !BaseFragment.this.isAdded()) {
                        return;
                    }
                    View rootView = BaseFragment.this.getView();
                    if (rootView != null) {
                        View progressView = rootView.findViewById(R.id.progress_view);
                        View notConnectView = rootView.findViewById(R.id.not_connect);
                        // Both views are hidden but keep their layout space. Both ids must exist
                        // under the root view.
                        progressView.setVisibility(View.INVISIBLE);
                        notConnectView.setVisibility(View.INVISIBLE);
                    }
                }
            }).show();
        }
    }
}
