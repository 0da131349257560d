/*
 * Base for native screens that share one sliding side menu and a header bar. The menu controller
 * and the menu mode are static, so every screen built on this class reuses one controller until
 * clearMenuController drops it. openMenu rebuilds the controller when it is null or no longer
 * attached, and setupSlidingMenu wires the controller's open and close callbacks. bindHeader
 * routes the header buttons to the menu, the QR screen and the notice list, and ignores all three
 * while the shared FragmentStack from getSharedSession holds entries. Non-OK activity results 3, 4
 * and 5 become back-stack pops or a new WebPageFragment4.
 */
package app.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.AdapterView;

import androidx.fragment.app.FragmentManager;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import app.callbacks.BackHandlingFragment;
import app.callbacks.MenuHost;
import app.callbacks.TouchAwareFragment;
import app.fragment.FragmentStack;
import app.list.NoticeListFragment;
import app.list.QrScanFragment;
import app.managers.ConfigHolder;
import app.managers.TopicManager;
import app.menu.SlidingMenuController;
import app.navigation.FragmentNavigator;
import app.web.helpers.CoreHolder;
import app.web.helpers.MenuSettingsHolder;
import app.web.helpers.SettingsHolder;
import app.web.helpers.StoreHolder;

import jp.co.kintetsudept.app.kintetsudept.R;
import jp.pridatia.app.Core.Views.ExtendWebView;
import jp.pridatia.app.Core.Views.HeaderView;

/**
 * 各ネイティブ画面のベースとなるフラグメントです
 *
 */
public abstract class SlidingMenuFragment extends BaseFragment implements TouchAwareFragment, BackHandlingFragment, MenuHost {

    //現在のメニュー状態
    private static int menuMode = -1;

    //スライドメニューコントローラ
    private static SlidingMenuController slidingMenu = null;

    //ヘッダー
    private HeaderView header;

    /**
     * Built in onViewCreated from getContext().
     */
    private CoreHolder menuHelper;

    /**
     * Created in onViewCreated; its getActivity() supplies the activity for each new
     * SlidingMenuController built in onViewCreated and openMenu.
     */
    private SettingsHolder contextHolder;

    public int pendingPage = -1;
    /**
     * Set to true in onResume and to false at the start of onPause, so it tracks whether this
     * fragment is resumed.
     */
    public boolean resumed = false;

    /**
     * Supplies the shadow width that setupSlidingMenu uses in mode 0; onViewCreated creates it
     * before it calls setupSlidingMenu, and that access depends on it.
     */
    private MenuSettingsHolder settings;

    private StoreHolder infoHelper;

    /**
     * Built per view in onViewCreated on R.id.container; onPause and onResume pause and resume its
     * queue, so they depend on onViewCreated having run.
     */
    private FragmentNavigator navigator;

    //メニューが開いた時の処理
    private final SlidingMenu.OnOpenedListener menuOpenListener = new SlidingMenu.OnOpenedListener() {

        @Override
        public void onOpened() {

            // Uses this instance's header, so it depends on onViewCreated having found
            // R.id.header; openMenu invokes this listener directly after slidingMenu.open().
            SlidingMenuFragment.this.header.setMenuOpenState(true);
        }
    };

    //メニューが閉じた時に呼ばれるリスナ
    private final SlidingMenu.OnClosedListener menuCloseListener = new SlidingMenu.OnClosedListener() {

        @Override
        public void onClosed() {

            // Resets the header's menu indicator; the controller's own closed callback in
            // setupSlidingMenu does the same behind a null check.
            SlidingMenuFragment.this.header.setMenuOpenState(false);
        }
    };

    /**
     * Pops only the top entry of the parent manager's back stack, unlike popClickListener, which
     * clears the whole stack through popBackStack().
     */
    private View.OnClickListener backClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            getParentFragmentManager().popBackStack();
        }
    };

    private View.OnClickListener popClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            SlidingMenuFragment.this.popBackStack();
        }
    };

    /**
     * A listener that ignores clicks, available to subclasses.
     */
    protected View.OnClickListener emptyClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

        }
    };

    /**
     * Runs for result code 5 before a new WebPageFragment4 is queued; it is final, so subclasses
     * cannot add to it.
     */
    protected final void onAppExit() {


    }

    protected final void onStartHook() {

    }

    /**
     * Attaches the shared controller in the current static mode and installs its callbacks. It
     * returns without change while the mode is still -1 or no controller exists. Opening enables
     * swipe, closing and closed disable it again.
     */
    private void setupSlidingMenu() {

        //メニューモードが指定されていないので、何もしない
        if (menuMode == -1) {
            return;
        }

        if (slidingMenu == null) {
            return;
        }

        slidingMenu.attach(getContext(), menuMode);
        // Each setup applies the same behind offset of 300 to the library menu.
        slidingMenu.getSlidingMenu().setBehindOffset(300);

        slidingMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {

            @Override
            public void onOpened() {

                slidingMenu.setSwipeEnabled(true);
                // The item listener is installed when the menu opens, so list taps are routed to
                // onMenuItemSelected only after an open.
                slidingMenu.setItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        onMenuItemSelected(position);
                        // After the subclass handles the selection, the menu is closed through
                        // setMenuEnabled(false), which passes false to the controller's close.
                        setMenuEnabled(false);
                    }
                });
            }
        });

        // Only mode 0 gets a shadow, sized from the configured shadow width of the menu settings.
        if (menuMode == 0) {
            slidingMenu.setShadow(3, settings.getConfig().getShadowWidth());
        }

        slidingMenu.setOnCloseListener(new SlidingMenu.OnCloseListener() {

            @Override
            public void onClose() {

                slidingMenu.setSwipeEnabled(false);
            }
        });

        slidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {

            @Override
            public void onClosed() {

                slidingMenu.setSwipeEnabled(false);

                // header stays null when the layout has no R.id.header, so it is checked here.
                if (header != null) {
                    header.setMenuOpenState(false);
                }
            }
        });
    }

    /**
     * メニューがクリックされた時に呼び出されます
     *
     * @param position クリックされたインデックス
     */
    protected abstract void onMenuItemSelected(int position);

    /**
     * A null name with POP_BACK_STACK_INCLUSIVE pops every entry of the parent manager's back
     * stack synchronously.
     */
    protected void popBackStack() {

        getParentFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Only non-OK result codes act. Code 3 unwinds to the first back-stack entry, 4 returns to an
     * existing LOGIN screen and 5 runs onAppExit. When no such target exists, a new
     * WebPageFragment4 is queued through addFragmentDeferred, and any other code does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        //何らかの操作が実行された
        if (resultCode != Activity.RESULT_OK) {
            WebPageFragment4 nextScreen = null;
            if (resultCode == 3) {
                // Code 3 returns early when getParentFragmentManager().getBackStackEntryCount() is positive; only otherwise does it fall
                // through and add a new WebPageFragment4.
                if (getParentFragmentManager().getBackStackEntryCount() > 0) {
                    // Entry 0 is the oldest. This fragment is detached in its own commit, then
                    // popping by that entry's name inclusively removes the entry and everything
                    // above it.
                    FragmentManager.BackStackEntry entry = getParentFragmentManager().getBackStackEntryAt(0);
                    getParentFragmentManager().beginTransaction().detach(this).commit();
                    getParentFragmentManager().popBackStackImmediate(entry.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    return;
                } else {
                    nextScreen = new WebPageFragment4();
                }
                //ログイン画面に移動
            } else if (resultCode == 4) {
                // When the router already holds a LOGIN screen, the stack is popped back to it and
                // no new screen is created.
                if (getRouter().hasScreen("LOGIN")) {
                    getRouter().popToScreen("LOGIN");
                    return;
                } else {
                    nextScreen = new WebPageFragment4();
                }
            } else if (resultCode == 5) {
                onAppExit();
                nextScreen = new WebPageFragment4();
            } else {
                return;
            }

            getRouter().addFragmentDeferred(nextScreen, false);
        }
    }

    /**
     * スライドメニューモードを取得します
     */
    protected final int getMenuMode() {

        return menuMode;
    }

    /**
     * メニュー開閉を有効/無効を設定します。
     */
    protected final void setMenuEnabled(boolean enabled) {

        // Passes the flag straight to the controller's close, so the static controller must exist.
        slidingMenu.close(enabled);
    }

    /**
     * アプリ終了確認ダイアログを表示します
     */
    protected void showExitDialog(AlertDialog dialog) {

        // Nothing is shown while the passed dialog is visible; a null argument always leads to a
        // new dialog.
        if (dialog != null && dialog.isShowing()) {
            return;
        }

        new AlertDialog.Builder(getContext())
                .setTitle("確認")
                .setMessage("アプリを終了しますか？")
                .setPositiveButton("終了", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The static controller is dropped before the task is finished and
                        // removed, so a later launch builds a fresh one.
                        clearMenuController();
                        getActivity().finishAndRemoveTask();
                    }
                })
                .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();

    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
    }

    /**
     * 現在の画面モードを設定します
     */
    protected final void setMenuMode(int mode) {

        // The value goes into a static field, so it applies to every screen of this class until
        // the next change; setupSlidingMenu and the header mode read it.
        menuMode = mode;
    }

    /**
     * ヘッダのイベントを設定します
     */
    public void bindHeader(HeaderView header) {

        header.setMenuButtonListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // While the shared FragmentStack holds entries, taps on this and the other header
                // buttons are ignored.
                if (getSharedSession().size() > 0) {
                    return;
                }

                //サイドメニューを表示します
                openMenu();
            }
        });

        header.setQrButtonListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (getSharedSession().size() > 0) {
                    return;
                }

                openQrScreen();
            }
        });

        header.setReloadButtonListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (getSharedSession().size() > 0) {
                    return;
                }

                //お知らせ画面に遷移
                setNavigating(true);

                NoticeListFragment fragment = new NoticeListFragment();

                if (getRouter().hasScreen("INFO_TOP_SCREEN")) {
                    getRouter().removeFragment(fragment);
                }

                // The notice list is added under the INFO_TOP_SCREEN tag that hasScreen checks
                // above.
                getRouter().addFragmentInternal(fragment, true, false,
                        "INFO_TOP_SCREEN");
            }
        });

        //お知らせの件数を設定します．
        header.setInfoNum(TopicManager.getInstance().getTopics().getNewCount());

    }

    /**
     * Masks uiMode down to its night bits. Only UI_MODE_NIGHT_YES returns true; NO, UNDEFINED and
     * any other value return false.
     */
    public static boolean isNightMode(Context context) {

        int mask = Configuration.UI_MODE_NIGHT_MASK;
        int currentNightMode = context.getResources().getConfiguration().uiMode & mask;

        switch (currentNightMode) {
            case Configuration.UI_MODE_NIGHT_NO:
                return false;
            case Configuration.UI_MODE_NIGHT_YES:
                return true;
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
                return false;
        }
        return false;
    }

    //ダークモード時にWebViewへ強制ダークを設定する
    public void applyForceDark(Context context, ExtendWebView targetView) {

        // Applies only in night mode. Each setting is used only when the installed WebView reports
        // the feature, and the strategy limits darkening to the page's own dark web theme.
        if (isNightMode(context)) {
            //コンテンツを強制的にダークモードで表示します
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                WebSettingsCompat.setForceDark(targetView.getSettings(), WebSettings.FORCE_DARK_ON);
            }
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY)) {
                WebSettingsCompat.setForceDarkStrategy(targetView.getSettings(), WebSettingsCompat.DARK_STRATEGY_WEB_THEME_DARKENING_ONLY);
            }
        }
    }

    @Override
    public final void onUserInteraction() {

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        //保存された状態からメニューモードを復元
        if (savedInstanceState != null) {
            // Bundle.getInt yields 0 when NOW_MODE is absent, so a saved state without that key
            // sets the static mode to 0.
            menuMode = savedInstanceState.getInt("NOW_MODE");
        }
    }

    /**
     * Rebuilds the controller when it is missing or no longer attached, running setupSlidingMenu
     * for the new one, and then opens it. Depends on onViewCreated having set contextHolder,
     * settings and header.
     */
    protected final void openMenu() {

        if (slidingMenu == null) {
            slidingMenu = null;
            slidingMenu = new SlidingMenuController(contextHolder.getActivity());
            setupSlidingMenu();
        }

        if (slidingMenu.isAttached() == false) {
            slidingMenu = null;
            slidingMenu = new SlidingMenuController(contextHolder.getActivity());
            setupSlidingMenu();
        }

        slidingMenu.open();

        header.setMenuOpenState(true);
        menuOpenListener.onOpened();
    }

    /**
     * Opens the QR scanner under the WEB_TOPICS_SCREEN tag.
     */
    protected final void openQrScreen() {

        QrScanFragment fragment = new QrScanFragment();
        getRouter().addFragmentInternal(fragment, true, false, "WEB_TOPICS_SCREEN");
    }

    /**
     * Helpers are created before setupSlidingMenu, which reads settings. The controller is built
     * only when none exists, so later screens reuse the one an earlier screen created.
     * ConfigHolder gets a FragmentStack when it holds none.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        contextHolder = new SettingsHolder();
        if (slidingMenu == null) {
            slidingMenu = new SlidingMenuController(contextHolder.getActivity());
        }

        infoHelper = new StoreHolder();
        settings = new MenuSettingsHolder();

        menuHelper = new CoreHolder(getContext());

        this.header = (HeaderView) view.findViewById(R.id.header);
        if (this.header != null) {
            // The header shows the static menu mode, so it reflects whatever setMenuMode set
            // before this view was created.
            this.header.setMode(getMenuMode());
        }

        navigator = new FragmentNavigator(R.id.container, getParentFragmentManager());

        if (ConfigHolder.getInstance().getConfig() == null) {
            ConfigHolder.setConfig(new FragmentStack(getParentFragmentManager()));
        }

        setupSlidingMenu();

        //選択されたタブがある場合は選択状態にする
        if (selectedTab != -1) {
            // Any exception from highlighting the selected tab is swallowed, so view setup still
            // completes.
            try {
                highlightSelectedTab(view);
            } catch (Exception e) {
            }
        }
    }

    /**
     * This never returns null. An empty stack is replaced by a new FragmentStack(getParentFragmentManager()) on each
     * call, so two calls on an empty stack return different instances.
     */
    @Override
    public FragmentStack getSharedSession() {

        if (ConfigHolder.getInstance().getConfig() == null) {
            ConfigHolder.setConfig(new FragmentStack(getParentFragmentManager()));
        }

        if (ConfigHolder.getConfig().size() == 0) {
            ConfigHolder.setConfig(new FragmentStack(getParentFragmentManager()));
        }

        return ConfigHolder.getConfig();
    }

    @Override
    public void onPause() {

        super.onPause();
        // resumed and the queue pause are set before the early return, so they apply even when getActivity()
        // is null or isAdded() is false.
        resumed = false;
        navigator.pauseQueue();
        if (getActivity() == null || isAdded() == false) {
            return;
        }

        // The shared stack is paused only when it has entries; getSharedSession first replaces an
        // empty stack with a new one.
        if (getSharedSession().size() > 0) {
            getSharedSession().pause();
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        resumed = true;

        navigator.resumeQueue();

        // If resuming the shared stack throws, ConfigHolder gets a new empty FragmentStack, which
        // discards the old entries.
        try {

            if (getSharedSession().size() > 0) {

                getSharedSession().resume();
            }

        } catch (Exception e) {

            //セッションを作り直す
            ConfigHolder.getInstance().setConfig(new FragmentStack(getParentFragmentManager()));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {

        super.onSaveInstanceState(bundle);
    }

    /**
     * スライドメニューコントローラを破棄します
     */
    public static void clearMenuController() {

        slidingMenu = null;
    }

    @Override
    public boolean handleBackPress() {

        // Back is consumed while the menu is open and closes it; otherwise false lets the host
        // handle it. Depends on the static controller being non-null.
        boolean result = false;
        if (slidingMenu.isMenuOpen()) {
            slidingMenu.close(true);
            result = true;
        }
        return result;
    }
}
