/*
 * Shows a two-column grid of links fetched through BannerManager and offers any stored push
 * notification once loading has finished. reloadLinks locks the main view, queues a progress
 * dialog tagged "PROGRESS" on the shared session and calls loadLinks. The load listener then
 * renders the LinkList, shows a retry dialog or shows an update dialog, and in every case
 * dismisses the progress dialog and unlocks input. While a request is out, the loading flag and
 * the main view's enabled state block menu and footer clicks. pendingPush turns true only after a
 * load outcome, so handlePush can queue the push dialog, whose buttons open the target screen and
 * clear the stored push fields.
 */
package app.list;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.card.LinkList;
import app.coupon.model.ApiResponse;
import app.coupon.model.Link;
import app.dialog.OneTextTwoButtonDialog;
import app.dialog.ProgressDialog;
import app.listener.BorderListener;
import app.listener.RefreshListener;
import app.managers.BannerManager;
import app.managers.CouponManager;
import app.managers.SettingsManager;
import app.managers.TextProvider;
import app.managers.TopicManager;
import app.managers.UrlManager;
import app.navigation.FragmentNavigator;
import app.web.CouponWebFragment;
import app.web.SlidingMenuFragment;
import app.web.TopicWebViewFragment;
import app.web.WebPageFragment;
import app.web.helpers.StoreHolder;
import app.callback.ItemClickListener;
import jp.co.kintetsudept.app.kintetsudept.R;
import app.handler.ClickHandler;
import app.state.LoadState;
import app.recycler.RecyclerTapListener;

public class LinksFragment extends SlidingMenuFragment
        implements View.OnClickListener, ItemClickListener {

    /**
     * Handed to the inherited error, update, exit and footer dialog helpers.
     */
    public AlertDialog dialog;

    private RecyclerView gridView;
    private LinearLayout emptyLayout;
    private TextView errorText;
    private LinkList linkData;
    private LinksAdapter linkAdapter;

    /**
     * Rows bound to the grid. It starts empty, so the adapter made in onViewCreated shows nothing
     * until the first load. refreshList replaces it with a new list rather than changing this one.
     */
    private ArrayList<Link> items = new ArrayList<>();

    private FragmentNavigator navigator2;
    private StoreHolder linkStore;
    private ClickHandler dialogHelper;
    private LoadState loadState = null;

    BannerManager configStore;

    private RelativeLayout mainView;

    /**
     * Stays false until a load reports back, so handlePush cannot show the push dialog while the
     * progress dialog is up. showPushDialog sets it back to false only while its dialog is queued.
     */
    boolean pendingPush = false;
    private int scrollOffset;
    private boolean loadingLinks;
    private boolean fetchDone;
    private boolean itemClicked;
    private boolean pushShown;
    private int clickedPosition;
    private boolean refreshing;
    private int viewMode;
    private boolean busy;
    /**
     * True from reloadLinks until refreshList or the load listener clears it; onMenuItemSelected
     * and onClick ignore input while it is set.
     */
    private boolean loading;

    /**
     * Rebuilds the grid from linkData. With zero links the grid is hidden and the error text
     * shown; otherwise one Link is built per index and bound through a new adapter. Both branches
     * end the loading state and unlock the main view. It is called only from keep, after linkData
     * has been set, because getLinkCount reads that field directly.
     */
    private void refreshList() {
        if (getLinkCount() == 0) {
            gridView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            errorText.setText(R.string.err_list_link);
        } else {
            emptyLayout.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
            items = new ArrayList<>();
            for (int i = 0; i < getLinkCount(); i++) {
                // Arguments go in the order image, title, URL, published date, width, height, each
                // read through the getters below. A LinkList with 3 entries yields 3 items in
                // index order.
                items.add(new Link(getLinkImageUrl(i), getLinkTitle(i),
                        getLinkUrl(i), getLinkPublishedAt(i),
                        getLinkWidth(i), getLinkHeight(i)));
            }
            // A new adapter is created only while attached to an activity; otherwise the adapter
            // already held is bound again.
            if (getActivity() != null) {
                linkAdapter = new LinksAdapter(getActivity(), items, this);
            }
            gridView.setAdapter(linkAdapter);
        }
        mainView.setEnabled(true);
        loading = false;
    }

    /**
     * Starts the banner fetch, and the listener handles the outcome. Each callback first pops back
     * to the "PROGRESS" entry and then clears the shared session, which removes the dialog queued
     * by reloadLinks before anything new is shown.
     */
    private void loadLinks() {
        configStore.fetchBanners(getContext(), new BorderListener() {
            @Override
            public void observe(ApiResponse response) {
                // Error response: input is unlocked, then the error dialog gets an onYes listener
                // that calls reloadLinks, repeating the whole cycle with a fresh progress dialog.
                loading = false;
                mainView.setEnabled(true);
                getSharedSession().popTo("PROGRESS");
                getSharedSession().popAll();
                // Set even after a failed load, so handlePush can still show a waiting push.
                pendingPush = true;

                DialogInterface.OnClickListener onYes = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        reloadLinks();
                    }
                };
                showErrorDialog(dialog, response, onYes, true);
            }

            @Override
            public void invalidate() {
                // Update case: input is unlocked and the update dialog shown. pendingPush is left
                // as it was here.
                loading = false;
                mainView.setEnabled(true);
                getSharedSession().popTo("PROGRESS");
                getSharedSession().popAll();
                showUpdateDialog(dialog);
            }

            @Override
            public void keep(LinkList data) {
                // Stored first because refreshList and every getLink* method read linkData.
                // refreshList then clears loading and unlocks input, and any stored push is
                // offered straight away.
                linkData = data;
                getSharedSession().popTo("PROGRESS");
                getSharedSession().popAll();
                refreshList();
                pendingPush = true;
                showPushDialog();
            }
        });
    }
    /**
     * Opens the screen named by the stored push: settings.label picks the case and settings.url
     * carries its id. For "topic", "information" and "coupon" the id is appended to a base URL
     * from UrlManager and is also passed to Integer.parseInt, so it must be a decimal integer or
     * NumberFormatException propagates. In those cases the same id is marked read in the topic
     * list. "store" ignores the URL, and any other label matches no case and opens nothing.
     */
    private void openPushTarget() {
        String targetId;
        SlidingMenuFragment targetFragment;
        TextProvider textProvider = TextProvider.getInstance();
        TopicManager topicManager = TopicManager.getInstance();
        CouponManager couponManager = CouponManager.getInstance();
        SettingsManager settings = SettingsManager.getInstance();

        switch (settings.label) {
            case "topic": {
                // For url "42" this is the WEB-03 base followed by "42", and the topic state
                // becomes sort 42, filter 0, topic 0 before it is handed to the fragment.
                targetId = UrlManager.getInstance().getUrlById("WEB-03").getUrl() + settings.url;
                TopicWebViewFragment f = new TopicWebViewFragment();
                targetFragment = f;
                f.setPageUrlAndReferer(targetId, textProvider.getText(13) + settings.url);
                topicManager.sortIndex = Integer.parseInt(settings.url);
                topicManager.filterIndex = 0;
                topicManager.topicIndex = 0;
                f.setTopicState(topicManager.sortIndex, topicManager.filterIndex, topicManager.topicIndex);
                topicManager.getTopics().markReadById(Integer.parseInt(settings.url));
                getRouter().addFragmentInternal(targetFragment, true, true, "WEB_TOPICS_SCREEN");
            } break;

            case "information": {
                String infoUrl = UrlManager.getInstance().getUrlById("WEB-09").getUrl() + settings.url;
                WebPageFragment f = new WebPageFragment();
                targetFragment = f;
                f.setInfoPage(infoUrl, textProvider.getText(13) + settings.url);
                topicManager.getTopics().markReadById(Integer.parseInt(settings.url));
                getRouter().addFragmentInternal(targetFragment, true, true, "WEB_INFO_SCREEN");
            } break;

            case "coupon": {
                // The coupon URL gets a "/0" suffix, so url "42" yields the WEB-08 base followed
                // by "42/0". The keyword becomes the id, and offset and limit are reset to 0
                // before being passed to the page.
                String couponUrl = UrlManager.getInstance().getUrlById("WEB-08").getUrl() + settings.url + "/0";
                CouponWebFragment f = new CouponWebFragment();
                f.setUrlAndReferer(couponUrl, textProvider.getText(13) + settings.url);
                couponManager.keyword = String.valueOf(settings.url);
                couponManager.offset = 0;
                couponManager.limit = 0;
                f.setPageArgs(couponManager.keyword, String.valueOf(0),
                        couponManager.offset, couponManager.limit);
                topicManager.getTopics().markReadById(Integer.parseInt(settings.url));
                getRouter().addFragmentInternal(f, true, true, "WEB_COUPON_SCREEN");
            } break;

            case "store": {
                StoresFragment s = new StoresFragment();
                getRouter().addFragmentInternal(s, true, false, "STORE_TOP_SCREEN");
            } break;
        }
    }

    private void setupHeader(View view) {
        setTabClickListeners(view, this);
    }

    // Shows the stored push notification, if one is waiting.
    private void showPushDialog() {
        if (getActivity() == null || !isAdded()) return;

        SettingsManager settings = SettingsManager.getInstance();

        // An empty note means nothing is stored. pendingPush stays true, so a later handlePush
        // call tries again.
        if (TextUtils.isEmpty(settings.note)) {
            pendingPush = true;
            return;
        }

        // Cleared while the dialog is queued so handlePush does not queue a second copy; both
        // buttons set it back to true.
        pendingPush = false;
        String closeLabel = "";
        // The OK label is filled in only when both label and URL are present, since openPushTarget
        // needs both.
        String okLabel = (!TextUtils.isEmpty(settings.label) && !TextUtils.isEmpty(settings.url)) ? "OK" : "";

        OneTextTwoButtonDialog dialog = OneTextTwoButtonDialog.newInstance(
                "PUSH通知", settings.body, okLabel, "閉じる", closeLabel);
        // The first listener unlocks input, pops the "PUSH" entry, opens the push target and
        // clears the stored fields. The second does the same without opening anything.
        dialog.setButtonListeners(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainView.setEnabled(true);
                getSharedSession().popTo("PUSH");
                openPushTarget();
                pendingPush = true;
                clearPushInfo();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainView.setEnabled(true);
                getSharedSession().popTo("PUSH");
                pendingPush = true;
                clearPushInfo();
            }
        });
        // Tagged "PUSH" so the button listeners can pop exactly this entry.
        getSharedSession().enqueue(dialog).pushPending("PUSH");
    }

    /**
     * Entry point for every load, including retries from the error dialog. Input is locked and a
     * progress dialog tagged "PROGRESS" is queued before the request starts, and the load listener
     * undoes both. Does nothing while detached.
     */
    private void reloadLinks() {
        if (getActivity() == null || !isAdded()) return;
        mainView.setEnabled(false);
        getSharedSession().enqueue(new ProgressDialog()).pushPending("PROGRESS");
        loading = true;
        loadLinks();
    }

    // Clears the stored push notification whatever the outcome of the request.
    private void clearPushInfo() {
        final SettingsManager manager = SettingsManager.getInstance();
        // The four push fields are blanked only when one of the callbacks runs. Until the settings
        // request reports back, note is still non-empty as far as showPushDialog is concerned.
        manager.fetchSettings(getContext(), new RefreshListener() {
            @Override
            public void refresh(ApiResponse data) {
                manager.body = "";
                manager.label = "";
                manager.url = "";
                manager.note = "";
            }

            @Override
            public void stop() {
                manager.body = "";
                manager.label = "";
                manager.url = "";
                manager.note = "";
            }

            @Override
            public void invalidate() {
                manager.body = "";
                manager.label = "";
                manager.url = "";
                manager.note = "";
            }
        });
    }

    @Override
    protected void onMenuItemSelected(int item) {
        // Menu selections are ignored while a load is in flight. MenuRouter performs the
        // navigation, and a return of 14 is the only case handled here, by showing the exit
        // dialog.
        if (loading) {
            return;
        }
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
        return inflater.inflate(R.layout.activity_links_view, parent, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing and resuming the shared session are paired with this fragment's own onPause and
        // onResume.
        getSharedSession().pause();
    }

    /**
     * The string getters map a null from linkData to "", so Link rows never hold null text; width
     * and height pass through unchanged.
     */
    public String getLinkImageUrl(int index) {
        String value = linkData.getImageUrl(index);
        return value == null ? "" : value;
    }

    @Override
    public void onItemClick(View v, int position) {
        String url = linkAdapter.getUrlAt(position);
        // A row with an empty URL is ignored. Otherwise the URL goes into an ACTION_VIEW intent,
        // so whichever app handles it opens the link outside this fragment.
        if (url.length() == 0) return;
        Uri uri = Uri.parse(url);
        Intent launchIntent = new Intent(Intent.ACTION_VIEW, uri);
        getContext().startActivity(launchIntent);
    }

    public String getLinkPublishedAt(int index) {
        String value = linkData.getPublishedAt(index);
        return value == null ? "" : value;
    }

    public String getLinkTitle(int index) {
        String value = linkData.getTitle(index);
        return value == null ? "" : value;
    }

    @Override
    public void onResume() {
        super.onResume();
        getSharedSession().resume();
    }

    /**
     * Reads linkData directly, so it depends on a prior keep callback having stored the data.
     */
    public int getLinkCount() { return linkData.getCount(); }

    public String getLinkUrl(int index) {
        String value = linkData.getUrl(index);
        return value == null ? "" : value;
    }

    public int getLinkHeight(int index) {
        return linkData.getHeight(index);
    }

    public int getLinkWidth(int index) {
        return linkData.getWidth(index);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedState) {
        super.onViewCreated(view, savedState);
        setNavigating(false);
        if (! isAdded()) return;
        mainView = view.findViewById(R.id.mainview);
        linkStore = new StoreHolder();
        dialogHelper = new ClickHandler();

        getActivity().findViewById(R.id.container)
                .setBackgroundResource(R.color.store_mode_background);

        navigator2 = new FragmentNavigator(R.id.container, getFragmentManager());
        bindHeader(view.findViewById(R.id.header));

        refreshing = false;
        clickedPosition = 0;
        viewMode = 1;
        loading = false;
        loadingLinks = false;
        fetchDone = false;
        itemClicked = false;
        pushShown = false;
        scrollOffset = 0;

        configStore = BannerManager.getInstance();
        emptyLayout = view.findViewById(R.id.nglayout);
        errorText = view.findViewById(R.id.ngtext);
        gridView = view.findViewById(R.id.GridView);
        gridView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        if (getActivity() != null) {
            linkAdapter = new LinksAdapter(getActivity(), items, this);
        }
        gridView.setAdapter(linkAdapter);
        // The tap listener only records the tapped position and sets itemClicked. Opening a link
        // goes through onItemClick, since LinksAdapter receives this fragment as its click
        // listener.
        gridView.addOnItemTouchListener(new RecyclerTapListener(getActivity(), new RecyclerTapListener.TapCallback() {
            @Override
            public void onTap(View v, int i) {
                itemClicked = true;
                clickedPosition = i;
            }
        }));

        reloadLinks();
        setupHeader(view);
        busy = false;
    }

    @Override
    public boolean handlePush(SettingsManager manager) {
        if (pendingPush) {
            showPushDialog();
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Footer clicks are dropped while any dialog is queued on the shared session, while the
        // main view is disabled, while loading, when detached, or during navigation; only then
        // does onFooterClick handle them.
        if (getSharedSession().size() > 0) return;
        if (!mainView.isEnabled()) return;
        if (loading || !isAdded() || isNavigating()) return;
        super.onFooterClick(v, dialogHelper, dialog);
    }
}
