/*
 * Shows one tab's entries from the InformationManager singleton in a vertical RecyclerView, and
 * tabIndex selects which tab. A full load runs refreshData, which queues a progress dialog tagged
 * PROGRESS and fetches through requestCallback. Reloads and scroll-driven loads end in
 * sendRequest, which uses defaultCallback, and each callback pops the progress dialog, clears
 * loadingFlag and, on success, calls refreshList. refreshList copies the manager entries past the
 * stored loaded count into items, the same list the InformationAdapter holds. resumedFlag,
 * visibleFlag and loadedFlag decide whether setUserVisibleHint or onViewCreated does the first
 * fill.
 */
package app.list;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import app.card.CategoryList;
import app.callback.ItemClickListener;
import app.coupon.model.ApiResponse;
import app.coupon.model.StationInfo;
import app.dialog.ProgressDialog;
import app.recycler.RecyclerTapListener;
import app.listener.MeasureListener;
import app.listener.ScrollListener;
import app.managers.InformationManager;
import app.managers.UrlManager;
import app.state.LoadState;
import app.web.BaseFragment;
import jp.co.kintetsudept.app.kintetsudept.R;

public class ItemListFragment extends BaseFragment implements View.OnClickListener, ItemClickListener {

    /**
     * Assigned only in onViewCreated. Every accessor below goes through it, so calling them
     * earlier throws NullPointerException.
     */
    InformationManager dataManager;

    private RecyclerView recyclerView;
    private TextView emptyText;
    private LinearLayout emptyLayout;
    private InformationAdapter adapter;
    /**
     * This same list instance is handed to the adapter, so appending to it changes what the
     * adapter shows. It becomes null after the user accepts the reload prompt, and refreshList
     * then builds a new list.
     */
    private ArrayList<StationInfo> items;
    private ItemClickListener listener;
    /**
     * Selects which tab's data every manager call reads or writes. It defaults to 0, and
     * setTabIndex must run before the first load for another tab to be used.
     */
    private int tabIndex;
    private LoadState pendingTask = null;
    public AlertDialog dialog;

    /**
     * loadedFlag records that the first fill has run, resumedFlag that the view exists, and
     * visibleFlag that the tab has been shown. loadingFlag is true from the start of a load until
     * one of its callbacks clears it.
     */
    private boolean loadedFlag = false;
    private boolean resumedFlag = false;
    private boolean visibleFlag = false;
    private boolean loadingFlag = false;

    public ItemListFragment() {
        super();
        this.tabIndex = 0;
        this.items = new ArrayList<StationInfo>();
    }

    public InformationAdapter getAdapter() { return adapter; }
    /**
     * Each accessor reads the manager's data for this tab. The String accessors turn null into an
     * empty string.
     */
    public boolean hasMore() { return dataManager.getInformation().hasMore(tabIndex); }
    public int getTotalCount() { return dataManager.getInformation().getAnnounceCount(tabIndex); }
    /**
     * refreshList treats this count as the number of entries the tab holds, and copies entries
     * until the loaded count reaches it.
     */
    public int getListSize() { return dataManager.getInformation().getRemaining(tabIndex); }
    public int getItemFlags(int listIndex) { return dataManager.getInformation().getFavoriteCount(tabIndex, listIndex); }
    public int getItemId(int listIndex) { return dataManager.getInformation().getAnnounceId(tabIndex, listIndex); }
    public String getItemTitle(int listIndex) { String ret = dataManager.getInformation().getAnnounceCode(tabIndex, listIndex); return ret != null ? ret : ""; }
    public int getItemStatus(int listIndex) { return dataManager.getInformation().getIsFavorite(tabIndex, listIndex); }
    public int getItemCategory(int listIndex) { return dataManager.getInformation().getReadState(tabIndex, listIndex); }
    public RecyclerView getRecyclerView() { return recyclerView; }

    /**
     * The loaded count is stored in the manager per tab, not in this fragment. It is the number of
     * entries already copied into items.
     */
    public int getLoadedCount() { return dataManager.getInformation().getReadCount(tabIndex); }
    public String getItemCode(int listIndex) { String ret = dataManager.getInformation().getPublishedAt(tabIndex, listIndex); return ret != null ? ret : ""; }
    public String getItemSubtitle(int listIndex) { String ret = dataManager.getInformation().getTitle(tabIndex, listIndex); return ret != null ? ret : ""; }
    public String getItemType(int listIndex) { String ret = dataManager.getInformation().getKind(tabIndex, listIndex); return ret != null ? ret : ""; }

    @Override
    public void onItemClick(View view, int listIndex) {
        // The tab is stored as the manager's selectedIndex before the tap is forwarded. The
        // listener must have been set through setListener, or this call throws
        // NullPointerException.
        dataManager.selectedIndex = tabIndex;
        listener.onItemClick(view, listIndex);
    }

    @Override
    public void onPause() {
        super.onPause();
        getSharedSession().pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        getSharedSession().resume();
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    private void initViews(View view) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_recycle_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setUserVisibleHint fills the list only once this flag shows the view exists.
        resumedFlag = true;

        // Paints the host activity's container, not this fragment's own view.
        getActivity().findViewById(R.id.container).setBackgroundResource(R.color.store_mode_background);

        dataManager = InformationManager.getInstance();

        recyclerView = (RecyclerView)view.findViewById(R.id.GridView);
        recyclerView.setBackgroundColor(getContext().getResources().getColor(R.color.background_color));

        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        // Pull-to-refresh is turned off, so the list reloads only through the code paths below.
        swipeRefreshLayout.setEnabled(false);

        emptyLayout = (LinearLayout)view.findViewById(R.id.nglayout);
        emptyText = (TextView)view.findViewById(R.id.ngtext);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Without an attached activity the adapter stays null, and setAdapter(null) leaves the
        // list empty until refreshList creates an adapter.
        if (getActivity() != null) {
            /*
             * adapter に渡した itemsは adapterのメンバ持ちになっているため、
             * そのメンバを書き換えれば反映される
             */
            adapter = new InformationAdapter(getActivity(), items, this);
        }
        recyclerView.setAdapter(adapter);

        recyclerView.addOnItemTouchListener(new RecyclerTapListener(getActivity(), new RecyclerTapListener.TapCallback() {
            @Override
            public void onTap(View view, int listIndex) {

            }
        }));

        // 追加読み込み
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // dx横スクロールピクセル, dy縦スクロールピクセル
                super.onScrolled(recyclerView, dx, dy);

                // The end of the list is reached when the visible children plus the first visible
                // position equal the item count. For example, 20 items, 8 children and first
                // position 12 give 8 + 12 = 20, which triggers a load.
                int totalCount   = recyclerView.getAdapter().getItemCount();
                int childCount   = recyclerView.getChildCount();
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

                // GridLayoutManager extends LinearLayoutManager, so it has to be tested first. A
                // grid layout triggers no extra load.
                if (layoutManager instanceof GridLayoutManager) {
                    ((GridLayoutManager) layoutManager).findFirstVisibleItemPosition();
                } else if (layoutManager instanceof LinearLayoutManager) {
                    int firstPosition = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();

                    // 最後までスクロールされた場合に追加読み込み
                    if (totalCount == childCount + firstPosition) {

                        // No load is started once the manager reports no more entries for this
                        // tab.
                        if (!hasMore()) return;

                        // Scroll events keep arriving while a load is running, and this flag lets
                        // only the first one start loadMore until a callback clears it.
                        if (!loadingFlag) {
                            loadingFlag = true;
                            loadMore();
                        }
                    }
                } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                    StaggeredGridLayoutManager sgLayoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
                    int[] firstPositions = sgLayoutManager.findFirstVisibleItemPositions(null);

                    int firstColon  = firstPositions[0];
                    if (totalCount != firstPositions[0] + 1) {
                        int secondColon = firstPositions[1];
                    }

                }
            }
        });

        // If the tab became visible before its view existed, the first load runs here instead of
        // in setUserVisibleHint.
        if (visibleFlag && !loadedFlag) {
            refreshData();
            loadedFlag = true;
        }

        // When a load was still marked as running when the view was rebuilt, this shows the empty
        // message if nothing is held; otherwise it shows the list unless every entry has already
        // been loaded.
        if (loadingFlag && items != null) {
            if (getListSize() == 0 || items.size() == 0) {
                recyclerView.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
                emptyText.setText(R.string.err_list_info);
            } else {
                emptyLayout.setVisibility(View.INVISIBLE);
                if ( getLoadedCount() != getListSize() ) {
                    recyclerView.setVisibility(View.VISIBLE);
                } else {
                    // Returning here also skips initViews.
                    return;
                }
            }
        }

        initViews(view);
    }

    private void sendRequest() {
        // The request carries the tab's total count and category id, and its result arrives at
        // defaultCallback.
        int totalCount = getTotalCount();
        String zoneName = dataManager.getInformation().getCategoryId(tabIndex);
        dataManager.fetchInformation(getContext(), tabIndex, totalCount, 0, zoneName, 0, defaultCallback);
    }

    /**
     * 履歴取得データ
     */
    private void loadMore() {
        // Skipped while the fragment is detached, because the progress dialog and getContext need
        // an attached activity. loadingFlag then stays set, so scrolling starts no further loads.
        if (getActivity() == null) return;
        if (!isAdded()) return;
        // 追加読み込み表示
        getSharedSession().enqueue(new ProgressDialog()).pushPending("PROGRESS");
        // fetchHistory answers through exactly one of three callbacks. scrollTo and invalidate
        // only end the load, while onNewItems either asks the user to reload or fetches more
        // through sendRequest.
        dataManager.fetchHistory(getContext(),
                tabIndex,
                new ScrollListener() {
                    @Override
                    public void scrollTo(ApiResponse response) {
                        getSharedSession().popTo("PROGRESS");
                        getSharedSession().popAll();
                        loadingFlag = false;
                    }

                    @Override
                    public void invalidate() {
                        getSharedSession().popTo("PROGRESS");
                        getSharedSession().popAll();
                        loadingFlag = false;
                        showUpdateDialog(dialog);
                    }

                    @Override
                    public void onNewItems(boolean isNeedReset) {
                        // The isNeedReset value is stored in the manager and then read back, so
                        // the check uses the manager's per-tab flag.
                        dataManager.getInformation().setChecked(tabIndex, isNeedReset);
                        if ( dataManager.getInformation().isChecked(tabIndex) ) {
                            getSharedSession().popTo("PROGRESS");
                            getSharedSession().popAll();
                            // No second prompt is built while one is still showing. In that case
                            // the progress dialog has been popped but loadingFlag stays set.
                            if (dialog != null && dialog.isShowing()) {
                            } else {
                                dialog = null;
                                dialog = new AlertDialog.Builder(getContext())
                                        .setMessage("データが更新されました。\n最新の情報を表示しなおします。")
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                // These steps reset the tab in order. They clear the
                                                // manager flag, mark the tab as unloaded, drop items
                                                // so refreshList starts a new list, empty the
                                                // adapter's old list, set the loaded count to 0 so
                                                // every entry is copied again, and then fetch with a
                                                // progress dialog.
                                                dataManager.getInformation().setChecked(tabIndex, false);
                                                loadedFlag = false;
                                                resumedFlag = true;
                                                visibleFlag = true;
                                                items = null;
                                                if (recyclerView.getAdapter() != null) {
                                                    recyclerView.getAdapter().notifyDataSetChanged();
                                                }
                                                recyclerView.refreshDrawableState();
                                                adapter.clearItems();
                                                setLoadedCount(0);
                                                reloadPage();
                                            }
                                        })
                                        .show();
                            }
                        } else {
                            sendRequest();
                        }
                    }
                });
    }

    private void refreshList() {
        // A count of 0 means the tab has no entries or the fetch failed, so the empty message
        // replaces the list.
        if (getListSize() == 0) {
            // no content or err
            recyclerView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            emptyText.setText(R.string.err_list_info);
        } else {
            emptyLayout.setVisibility(View.INVISIBLE);
            // When every entry has already been copied, nothing is appended or notified.
            if ( getLoadedCount() != getListSize() ) {
                recyclerView.setVisibility(View.VISIBLE);
            } else {
                return;
            }

            // items is null after a reset, and a new list here means the adapter no longer holds
            // the same list.
            if(items == null) { items = new ArrayList<>(); }

            // 未読込分を追加
            for (int i = getLoadedCount(); i < getListSize(); i++) {
                // getItemType never returns null, so the switch cannot throw. The type picks the
                // web URL id, and coupon entries also get "/0" after the item id.
                switch (getItemType(i)) {
                    case "coupon":
                        items.add(new StationInfo(UrlManager.getInstance().getUrlById("WEB-08").getUrl() + String.valueOf(getItemId(i)) + "/0", getItemSubtitle(i), getItemTitle(i), getItemCode(i), getItemCategory(i), getItemType(i), getItemId(i), getItemFlags(i), getItemStatus(i)) );
                        break;
                    case "topic":
                        items.add(new StationInfo(UrlManager.getInstance().getUrlById("WEB-03").getUrl() + String.valueOf(getItemId(i)), getItemSubtitle(i), getItemTitle(i), getItemCode(i), getItemCategory(i), getItemType(i), getItemId(i), getItemFlags(i), getItemStatus(i)) );
                        break;
                    case "information":
                        items.add(new StationInfo(UrlManager.getInstance().getUrlById("WEB-09").getUrl() + String.valueOf(getItemId(i)), getItemSubtitle(i), getItemTitle(i), getItemCode(i), getItemCategory(i), getItemType(i), getItemId(i), getItemFlags(i), getItemStatus(i)) );
                        break;
                    default:
                        items.add(new StationInfo(UrlManager.getInstance().getUrlById("WEB-09").getUrl() + String.valueOf(getItemId(i)), getItemSubtitle(i), getItemTitle(i), getItemCode(i), getItemCategory(i), getItemType(i), getItemId(i), getItemFlags(i), getItemStatus(i)) );
                        break;
                }
                setLoadedCount(getLoadedCount() + 1);
            }

            // An empty adapter covers the case where items was replaced, so a new adapter over the
            // current list is set. Otherwise the appended rows are shown through
            // notifyDataSetChanged.
            if (adapter.getItemCount() == 0) {
                if (getActivity() != null) {
                    adapter = new InformationAdapter(getActivity(), items, this); // 渡した itemsはadapterのメンバになり、 update するとadapter側の中身も書き換わる
                }
                recyclerView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public void setLoadedCount(int loadedCount) {
        // Stored per tab in the manager, and this is what refreshList resumes from.
        dataManager.getInformation().setReadCount(tabIndex, loadedCount);
    }

    public void setTabIndex(int tabIndex) {
        this.tabIndex = tabIndex;
    }

    /**
     * Used by sendRequest. sync reports an error through a dialog whose button calls reloadPage,
     * invalidate shows the update dialog, and measure fills the list.
     */
    private MeasureListener defaultCallback = new MeasureListener() {
        @Override
        public void sync(ApiResponse response) {
            getSharedSession().popTo("PROGRESS");
            getSharedSession().popAll();
            loadingFlag = false;
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    reloadPage();
                }
            };

            showErrorDialog(dialog, response, listener, true);
        }

        @Override
        public void invalidate() {
            getSharedSession().popTo("PROGRESS");
            getSharedSession().popAll();
            loadingFlag = false;
            showUpdateDialog(dialog);
        }

        @Override
        public void measure(CategoryList information) {
            // stop loading
            getSharedSession().popTo("PROGRESS");
            getSharedSession().popAll();
            loadingFlag = false;
            // update
            refreshList();
        }
    };

    /**
     * Used by requestRefresh. On an error it first resets the manager's information, and the
     * dialog button retries through refreshData rather than reloadPage.
     */
    private MeasureListener requestCallback = new MeasureListener() {
        @Override
        public void sync(ApiResponse response) {
            dataManager.resetInformation();
            getSharedSession().popTo("PROGRESS");
            getSharedSession().popAll();
            loadingFlag = false;
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    refreshData();
                }
            };

            showErrorDialog(dialog, response, listener, true);
        }

        @Override
        public void invalidate() {
            getSharedSession().popTo("PROGRESS");
            getSharedSession().popAll();
            loadingFlag = false;
            showUpdateDialog(dialog);
        }

        @Override
        public void measure(CategoryList information) {
            // stop loading
            getSharedSession().popTo("PROGRESS");
            getSharedSession().popAll();
            loadingFlag = false;
            // update
            refreshList();
        }
    };

    /**
     * 最新データ取得
     */
    private void requestRefresh() {

        // Unlike sendRequest, this request passes tab -1, count 0 and a null category, and it
        // answers through requestCallback.
        dataManager.fetchInformation(getContext(), -1, 0, 0, null, -1, requestCallback);
    }

    /**
     * 画面の再読み込み
     */
    private void reloadPage() {
        if (getActivity() == null) return;
        if (!isAdded()) return;
        getSharedSession().enqueue(new ProgressDialog()).pushPending("PROGRESS");
        sendRequest();
    }

    /**
     * refresh data
     */
    private void refreshData() {
        if (getActivity() == null) return;
        if (!isAdded()) return;
        // Also requires the view, because requestCallback ends in refreshList, which changes the
        // views.
        if (getView() == null) return;
        getSharedSession().enqueue(new ProgressDialog()).pushPending("PROGRESS");
        requestRefresh();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // On the first showing after the view exists, the list is filled from data the manager
        // already holds, without a fetch. visibleFlag is never cleared, so onViewCreated later
        // treats the tab as shown.
        if (isVisibleToUser) {
            if (resumedFlag && !loadedFlag) {
                refreshList();
                loadedFlag = true;
            }
            visibleFlag = true;
        }
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * The manager's read flag is set for every entry with this id, and the on-screen row only where
     * the adapter's getItemFlag equals it.
     */
    public void refreshItemState(int itemId) {
        // 該当する項目を既読にし、表示中の行も更新する
        if (dataManager.getInformation() == null) return;

        // Every manager entry with a matching announce id gets read state 1. Rows are redrawn only
        // when the adapter index is in range and the adapter's sort order for that index equals
        // the id.
        for (int i = 0; i < dataManager.getInformation().getRemaining(tabIndex); i++) {
            if (dataManager.getInformation().getAnnounceId(tabIndex, i) == itemId) {
                dataManager.getInformation().setReadState(tabIndex, i, 1);
            }

            if (adapter == null || adapter.getItemCount() <= i) continue;

            if (adapter.getItemFlag(i) != itemId) continue;

            // This returns rather than continues, so once a matching row has no on-screen holder,
            // later entries are neither marked nor redrawn.
            if (recyclerView == null) return;
            InformationAdapter.InformationViewHolder holder = (InformationAdapter.InformationViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
            if (holder == null) return;

            adapter.updateReadStatus(i, 1, holder);
        }
    }
}
