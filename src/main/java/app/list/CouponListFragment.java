/*
 * A two-column grid of coupons for one list type, fed from the cache held by the CouponManager
 * singleton. Requests go out through fetchCoupons. Each outcome re-enables input, clears the busy
 * and loadingMore flags and closes the progress entry pushed under "PROGRESS" on the shared
 * FragmentStack. On success, showCoupons copies the cached rows not yet built into items and the
 * adapter. Scrolling to the end runs loadNextPage, and card taps come back through onCardAction to
 * like or unlike. setListType, setMainView and setItemListener must be called first, because the
 * callbacks use filterPanel and itemListener without checks.
 */
package app.list;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import app.callback.CouponClickListener;
import app.card.CouponStore;
import app.coupon.model.ApiResponse;
import app.coupon.model.Coupon;
import app.coupon.model.Tag;
import app.dialog.ProgressDialog;
import app.fragment.FragmentStack;
import app.listener.OffsetListener;
import app.listener.ScrollListener;
import app.managers.ConfigHolder;
import app.managers.CouponManager;
import app.managers.UrlManager;
import app.navigation.FragmentNavigator;
import app.recycler.RecyclerTapListener;
import app.state.LoadState;
import app.web.BaseFragment;
import app.web.helpers.StoreHolder;
import jp.co.kintetsudept.app.kintetsudept.R;

/**
 * The class is its own adapter's CouponClickListener. Taps and card actions from rows land here,
 * and onItemClick and the polled card action are passed on to itemListener.
 */
public class CouponListFragment extends BaseFragment implements View.OnClickListener, CouponClickListener {
    RecyclerView recyclerView;
    private FragmentNavigator loadingHelper;
    private SwipeRefreshLayout swipeRefresh;
    private StoreHolder filterState;
    RelativeLayout mainView;
    CouponAdapter adapter;
    /**
     * Backing list for the adapter. showCoupons appends to it, and the resets set it to null.
     * showCoupons then creates a fresh list and, since adapterBuilt is false, a new adapter over
     * it.
     */
    ArrayList<Coupon> items = new ArrayList<>();
    /**
     * maxRetries caps the scheduleCouponCheck rounds, and retryCount counts them. With maxRetries
     * 10 and retryCount 0, the first chain reschedules 10 times and fires on the 11th tick, about
     * 660 ms later. retryCount is then clamped to 10, so a later chain fires on its first 60 ms
     * tick.
     */
    private int maxRetries = 10,retryCount=0;
    CouponManager couponStore;
    /**
     * Stays false until showCoupons creates the adapter over items. Every reset sets it back to
     * false, so the next build replaces the adapter instead of only notifying it.
     */
    private boolean adapterBuilt = false;
    /**
     * needsReload is set in onViewCreated and by every reset. visibleToUser records that the page
     * has been shown, so onViewCreated can build rows whose visibility hint came before the view.
     */
    private boolean needsReload = false, visibleToUser = false;
    private CouponStore lastResult;
    private boolean hasLoaded,destroyed, headerShown, itemTouched, itemClicked;
    /**
     * True from the start of a like, unlike or load request until one of its callbacks clears it.
     */
    boolean busy;
    private LoadState pendingCall = null;
    private int touchedPosition;
    private int listType = 0;
    CouponClickListener itemListener;
    RelativeLayout filterPanel;
    private int viewMode, resultCode;
    public AlertDialog errorDialog;
    /**
     * Keeps the scroll listener to one loadNextPage at a time. Every callback of both fetches
     * clears it.
     */
    private boolean loadingMore = false;
    /**
     * Set by resetList(false). setUserVisibleHint(true) then runs the reload and clears it.
     */
    private boolean reloadOnResume = false;
    private boolean scrolling = false;
    private LinearLayout emptyLayout;
    private TextView emptyText;

    /**
     * Unlike reloadAllCoupons, this one tolerates a null filterPanel or mainView when disabling
     * input. The callbacks of loadCoupons still enable filterPanel without a check.
     */
    private void reloadCoupons() {
        if (filterPanel!=null)
            filterPanel.setEnabled(false);
        if (mainView!=null)
            mainView.setEnabled(false);
        // The progress entry is tagged "PROGRESS" so the callbacks can pop back to it with popTo.
        getSharedSession().enqueue(new ProgressDialog()).pushPending("PROGRESS");
        busy = true;
        loadCoupons();
    }
    /**
     * filterPanel and mainView must be non-null here, since both are disabled without a check.
     */
    private void reloadAllCoupons() {
        filterPanel.setEnabled(false);
        mainView.setEnabled(false);
        getSharedSession().enqueue(new ProgressDialog()).pushPending("PROGRESS");
        busy = true;
        loadAllCoupons();
    }

    /**
     * position must be a valid adapter position. CouponLikeCallback re-enables input and closes the
     * progress on every outcome.
     */
    final void likeCoupon(final View view, final int position) {
        filterPanel.setEnabled(false);//prevent tapping on this fragment
        mainView.setEnabled(false);
        getSharedSession().enqueue(new ProgressDialog()).pushPending("PROGRESS");
        busy = true;
        // The code is read from the adapter once. The same value goes to the request and to the
        // callback.
        final String couponCode=adapter.getCouponCode(position);
        couponStore.likeCoupon(getContext(), listType, position, couponCode, new CouponLikeCallback(this, position, view, couponCode));
    }

        /**
         * Same contract as likeCoupon, but it goes through unlikeCoupon and CouponUnlikeCallback.
         */
        final void unlikeCoupon(final View view, final int position) {
            filterPanel.setEnabled(false);//prevent tapping on this fragment
            mainView.setEnabled(false);
            getSharedSession().enqueue(new ProgressDialog()).pushPending("PROGRESS");
            busy = true;
            final String couponCode = adapter.getCouponCode(position);
            // Unlike likeCoupon, no listType or position is sent to the request; only the code
            // identifies the coupon.
            couponStore.unlikeCoupon(getContext(), couponCode, new CouponUnlikeCallback(this, position, view, couponCode));
        }

    /**
     * Builds only the rows between the built count (getItemCount, the cache group size) and the
     * cached count (getCount), so repeated calls after each page append just the new rows.
     */
    private void showCoupons() {
        // A page whose view is gone (the screen was left during a load) builds nothing now.
        if (recyclerView == null) return;
        // An empty cache hides the grid and shows the empty layout. The message differs only for
        // listType 1.
        if (getCount() == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            if (listType == 1)
                emptyText.setText(R.string.err_list_coupon_iine);
            else
                emptyText.setText(R.string.err_list_coupon);
            return;
        }
        emptyLayout.setVisibility(View.INVISIBLE);
        // When every cached row is already built, the method returns before touching the grid's
        // visibility or the adapter.
        if (getItemCount() == getCount()) {
            return;
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            if (items == null)
                items = new ArrayList<Coupon>();
            // Example: with 25 cached rows and 20 built, rows 20 to 24 are created, and the built
            // count ends at 25.
            for (int i = getItemCount(); i < getCount(); i++) {
                // The detail URL is the "WEB-08" base URL followed by storeId, "/" and couponId.
                final Coupon coup = new Coupon(getStoreId(i), getCouponId(i), getCategoryId(i), UrlManager.getInstance().getUrlById("WEB-08").getUrl() + String.valueOf(getStoreId(i)) + "/" + String.valueOf(getCouponId(i)), getImageUrl(i), getUrl(i), getTagNames(i), getTitle(i), getExpiredAt(i), getPublishedAt(i), getFavoriteCount(i), getFavorite(i), getUsed(i), getTags(i), getImageWidth(i), getImageHeight(i), getMile(i), isExpired(i));
                items.add(coup);
                // The built count is stored after each row, so a later call resumes at the first
                // row not yet built.
                setItemCount(getItemCount() + 1);//increment size
            }
            // The first build after a reset creates a new adapter over items; later builds only
            // notify. If getActivity() is null, a null adapter is set.
            if (adapterBuilt == false) {
                adapter = null;
                adapterBuilt = true;
                if (getActivity() != null)
                    adapter = new CouponAdapter(getActivity(), items, this);
                recyclerView.setAdapter(adapter);
            } else if (adapterBuilt == true) {
                // notifyDataSetChanged rebinds every row of the same items list, including the
                // rows just appended.
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must run on a Looper thread.
     * Each tick is 60 ms, and polling stops silently once isAdded() is false. couponCode must be a
     * decimal integer for Integer.valueOf.
     */
    final void scheduleCouponCheck(final View view, final int position, final int couponStatusCode, final String couponCode) {
        // Each round creates a new Handler and posts one delayed Runnable. The chain lives only in
        // these posts, with no handle kept to cancel it.
        Handler handler = new Handler();
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded())
                            return;
                        retryCount++;
                        if (maxRetries < retryCount) {
                            retryCount = maxRetries;
                            // couponCode is parsed again here as the id. The action passed on is
                            // always 1.
                            itemListener.onCardAction(view, position, Integer.valueOf(couponCode), 1, couponStatusCode);
                        } else
                            scheduleCouponCheck(view, position, couponStatusCode, couponCode);
                    }
                },
                60);
    }

// ---------------------------------------------
// NETWORK CALLS
// ---------------------------------------------

    private void loadCoupons() {
        // The offset is the count of entries received so far, which setOffset resets to 0. A limit
        // of 0 sends none.
        int offset = getOffset();
        // The type string comes from listTypeName, so listType 0, 1 and 2 send "store", "favorite"
        // and "all".
        couponStore.fetchCoupons(getContext(), listType, offset, 0,listTypeName(), new OffsetListener() {
            @Override
            public void offset(CouponStore result) {
                filterPanel.setEnabled(true);
                if (mainView != null) mainView.setEnabled(true);
                busy = false;
                lastResult = result;
                // Every callback in this file closes the progress with this same pair of calls:
                // popTo("PROGRESS"), then popAll.
                getSharedSession().popTo("PROGRESS");
                getSharedSession().popAll();
                loadingMore = false;
                showCoupons();
            }

            @Override
            public void tap(ApiResponse error) {
                filterPanel.setEnabled(true);
                if (mainView != null) mainView.setEnabled(true);
                busy = false;
                getSharedSession().popTo("PROGRESS");
                getSharedSession().popAll();
                loadingMore = false;

                DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        reloadCoupons();
                    }
                };
                showErrorDialog(errorDialog, error, retryListener, true);
            }

            @Override
            public void invalidate() {
                filterPanel.setEnabled(true);
                if (mainView != null) mainView.setEnabled(true);
                busy = false;
                getSharedSession().popTo("PROGRESS");
                getSharedSession().popAll();
                loadingMore = false;
                showUpdateDialog(errorDialog);
            }
        });
    }

    /**
     * Any listType other than 0, 1 or 2 maps to "". loadAllCoupons passes "" itself, along with
     * type -1.
     */
    private String listTypeName() {
        switch (listType) {
            case 0:  return "store";
            case 1: return "favorite";
            case 2:    return "all";
            default: return "";
        }
    }

    /**
     * First asks fetchCouponHistory whether the cached list changed. onNewItems then either resets
     * the list or loads through loadCoupons, whose callbacks close this progress.
     */
    private void loadNextPage() {
        // This entry is closed by scrollTo or invalidate, by the changed branch of onNewItems, or
        // by loadCoupons' own callbacks when the else branch continues.
        getSharedSession().enqueue(new ProgressDialog()).pushPending("PROGRESS");

        couponStore.fetchCouponHistory(getContext(), listType, new ScrollListener() {
            @Override
            public void scrollTo(ApiResponse error) {
                getSharedSession().popTo("PROGRESS");
                getSharedSession().popAll();
                loadingMore = false;
            }

            @Override
            public void invalidate() {
                getSharedSession().popTo("PROGRESS");
                getSharedSession().popAll();
                loadingMore = false;
                showUpdateDialog(errorDialog);
            }

            @Override
            public void onNewItems(boolean modifiedFlag) {
                // if the cached data changed, ask to reload the list from the start;
                // otherwise continue loading the next page
                couponStore.getCache().setChanged(listType, modifiedFlag);
                if (couponStore.getCache().isChanged(listType)) {
                    getSharedSession().popTo("PROGRESS");
                    getSharedSession().popAll();

                    // Only one dialog is shown at a time. If one is already open, this returns and
                    // the cache stays marked changed.
                    if (errorDialog != null && errorDialog.isShowing()) return;
                    errorDialog = null;
                    errorDialog = new AlertDialog.Builder(getContext())
                            .setMessage("データが更新されました。\n最新の情報を表示しなおします。")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Resetting the built counter to 0 makes showCoupons rebuild
                                    // from the first row. Unlike reloadFromStart, the stored offset
                                    // is kept.
                                    couponStore.getCache().setChanged(listType, false);
                                    adapterBuilt = false;
                                    needsReload = true;
                                    visibleToUser = true;
                                    // With items null, showCoupons creates a new list, and with
                                    // adapterBuilt false it creates a new adapter over that list.
                                    items = null;
                                    if (recyclerView.getAdapter() != null)
                                        recyclerView.getAdapter().notifyDataSetChanged();
                                    recyclerView.refreshDrawableState();
                                    // adapter must be non-null here. It is cleared after items has
                                    // been dropped.
                                    adapter.clearItems();
                                    setItemCount(0);
                                    reloadCoupons();
                                }
                            })
                            .show();
                } else {
                    loadCoupons();
                }
            }
        });
    }

    /**
     * Always asks from offset 0 with type -1 and no type name, whatever offset is stored. Unlike
     * loadCoupons, every callback also stops the swipe-refresh spinner.
     */
    private void loadAllCoupons() {
        couponStore.fetchCoupons(getContext(), -1, 0, 0, "", new OffsetListener() {
            @Override
            public void offset(CouponStore result) {
                filterPanel.setEnabled(true);
                if (mainView != null) mainView.setEnabled(true);
                busy = false;
                getSharedSession().popTo("PROGRESS");
                getSharedSession().popAll();
                loadingMore = false;
                // swipeRefresh is null after onDestroyView, so the spinner is stopped only while
                // the view exists.
                if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
                lastResult=result;
                showCoupons();
            }

            @Override
            public void tap(ApiResponse error) {
                filterPanel.setEnabled(true);
                if (mainView != null) mainView.setEnabled(true);
                busy = false;
                getSharedSession().popTo("PROGRESS");
                getSharedSession().popAll();
                loadingMore = false;
                if (swipeRefresh != null) swipeRefresh.setRefreshing(false);

                DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // Retry goes through reloadAllCoupons, which requires filterPanel and
                        // mainView to be non-null.
                        reloadAllCoupons();
                    }
                };
                showErrorDialog(errorDialog, error, retryListener, true);
            }

            @Override
            public void invalidate() {
                filterPanel.setEnabled(true);
                if (mainView != null) mainView.setEnabled(true);
                busy = false;
                getSharedSession().popTo("PROGRESS");
                getSharedSession().popAll();
                loadingMore = false;
                if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
                showUpdateDialog(errorDialog);
            }
        });
    }
    /**
     * These getters feed the Coupon constructor in showCoupons. Each reads the cache field of
     * the same name for this listType. String getters turn null into "".
     */
    public String getUrl(int position) {
        String url=couponStore.getCache().getUrl(listType,position);
        return url == null ? "" : url;
    }
    public int getImageHeight(int position) {
        return couponStore.getCache().getImageHeight(listType,position);
    }
    public int getImageWidth(int position) {
        return couponStore.getCache().getImageWidth(listType,position);
    }
    /**
     * Scans every cached row of this listType with no early stop. It keeps three copies in step:
     * the cache entry matched by getId, the items entry matched by getSeatCount and the on-screen
     * row matched by the adapter's coupon code.
     */
    public void updateFavorite( int couponCode, int favorite, int favoriteCount ) {
        // With no cache there is nothing to update. Items and views are left as they are.
        if (couponStore.getCache() == null)
            return;
        for (int i = 0; i < couponStore.getCache().getCount(listType); i++)
        {
            if (couponStore.getCache().getId(listType,i) == couponCode) {
                couponStore.getCache().setFavorite(listType,i, favorite);
                couponStore.getCache().setFavoriteCount(listType,i, favoriteCount);
            }
            if (items != null) {
                if (items.size() > i) {
                    Coupon coup = items.get(i);
                    if (coup != null) {
                        if (coup.getSeatCount() == couponCode) {
                            coup.setStatusCode(favorite);
                            coup.setPriceValue(favoriteCount);
                        }
                    }
                }
            }
            if (adapter != null && adapter.getItemCount() > i)
            {
                // The adapter gives the code as a string, so the int is compared through
                // String.valueOf: 42 matches "42".
                if (adapter.getCouponCode(i).equals(String.valueOf(couponCode))) {
                    // Either return ends the whole scan, not just this row. Cache and items for
                    // this index were already updated above.
                    if (recyclerView == null) return;
                    final CouponAdapter.CouponViewHolder vh = (CouponAdapter.CouponViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
                    if (vh == null) return;
                    adapter.updateLikeIcon(i, vh);
                    adapter.updateFavoriteCount(i, favoriteCount, vh);
                }
            }
        }
    }

    /**
     * Sets the mile value to 0 for the row whose id and couponId match both arguments, in the
     * cache, in items and in the bound view holder.
     */
    public void clearMile(int storeCode, int couponCode) {
        if (couponStore.getCache() == null)
            return;
        // Set when the cache matches, so the loop stops after handling that index.
        boolean clear = false;
        for (int i = 0; i < couponStore.getCache().getCount(listType); i++)
        {
            if ((couponStore.getCache().getId(listType,i) == storeCode) &&
                    (couponStore.getCache().getCouponId(listType,i) == couponCode)) {
                couponStore.getCache().setMile(listType,i, 0);
                clear = true;
            }
            if (items != null) {
                if (items.size() > i) {
                    Coupon coup = items.get(i);
                    if (coup != null) {
                        if ((coup.getSeatCount() == storeCode) &&
                                (coup.getSeatTotal() == couponCode)) {
                            coup.setPointCount(0);
                        }
                    }
                }
            }
            if (adapter != null && adapter.getItemCount() > i)
            {
                if ((adapter.getCouponCode(i).equals(String.valueOf(storeCode))) &&
                        (adapter.getCouponId(i).equals(String.valueOf(couponCode)))) {
                    if (recyclerView == null) return;
                    final CouponAdapter.CouponViewHolder vh = (CouponAdapter.CouponViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
                    if (vh == null) return;
                    adapter.hideMileIcon(i, vh);
                    // hideMileIcon changes the holder directly, and notifyDataSetChanged then
                    // rebinds every row from the adapter data.
                    adapter.notifyDataSetChanged();

                }
            }
            // The break comes after items and the adapter for the same index have been handled. A
            // later duplicate cache row is left unchanged.
            if (clear == true)
                break;
        }
    }

    /**
     * Full reset, including the stored offset, then reload through loadAllCoupons. Needs
     * adapter and recyclerView to be non-null.
     */
    public void reloadFromStart() {
        adapterBuilt = false;
        needsReload = true;
        // Cleared so the next visibility hint goes through setUserVisibleHint's rebuild check
        // again.
        visibleToUser = false;
        items = null;
        adapter.clearItems();
        if (recyclerView.getAdapter() != null)
            recyclerView.getAdapter().notifyDataSetChanged();
        recyclerView.refreshDrawableState();
        setItemCount(0);   // Reset coupon count
        // Unlike the reset in loadNextPage's dialog, this one also zeroes the stored offset.
        setOffset(0);
        reloadAllCoupons();
    }

    /**
     * Null-tolerant reset. With restart false, the reload waits until setUserVisibleHint(true) sees
     * reloadOnResume.
     */
    public void resetList(boolean restart) {
        adapterBuilt = false;
        needsReload = true;
        visibleToUser = false;
        items = null;
        if (adapter != null) adapter.clearItems();
        if (recyclerView != null) {
            if (recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
            recyclerView.refreshDrawableState();
        }
        setItemCount(0);
        setOffset(0);
        // With restart true, the reload runs through reloadCoupons, which fetches at the offset
        // just zeroed.
        if (restart) {
            reloadCoupons();
        } else {
            reloadOnResume = true;
        }
    }

    /**
     * Stored as the cache page size and read back by getOffset.
     */
    public void setOffset(int offset) {
        couponStore.getCache().setPageSize(listType,offset);
    }

    public void setItemListener(CouponClickListener clickListener) {
        itemListener = clickListener;
    }

    /**
     * The parameter is stored as filterPanel, which every load callback enables without a null
     * check, so this must be called before any load.
     */
    public void setMainView(RelativeLayout headerPanel) {
        filterPanel = headerPanel;
    }

    /**
     * Stored as the cache group size and read back by getItemCount. It marks how many cached rows
     * showCoupons has already built.
     */
    public void setItemCount(int count) {
        couponStore.getCache().setGroupSize(listType,count);
    }

    /**
     * Must be set before the view is created, because every cache read and request is keyed by
     * this value.
     */
    public void setListType(int listType) {
        this.listType = listType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_recycle_view, container, false);
    }

    /**
     * Once recyclerView is null, showCoupons returns early and the update methods stop at their
     * holder check. Once adapter is null, onCardAction does nothing.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        swipeRefresh = null;
        mainView = null;
        adapter= null;
        if (recyclerView != null) {
            // Detaching the adapter before dropping the reference lets the RecyclerView release
            // its bound view holders.
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
        emptyLayout = null;
        emptyText = null;
    }

    /**
     * Same matching and stop rule as clearMile, but marks the row used.
     */
    public void markUsed(int storeCode, int couponCode) {
        if (couponStore.getCache() == null)
            return;
        boolean clear = false;
        for (int i = 0; i < couponStore.getCache().getCount(listType); i++)
        {
            if ((couponStore.getCache().getId(listType,i) == storeCode) &&
                    (couponStore.getCache().getCouponId(listType,i) == couponCode)
            ) {
                // The row is marked used in the cache with 1, and in items with setFareLevel(1).
                couponStore.getCache().setUsed(listType,i, 1);
                clear = true;
            }
            if (items != null) {
                if (items.size() > i) {
                    Coupon coup = items.get(i);
                    if (coup != null) {
                        if ((coup.getSeatCount() == storeCode) &&
                                (coup.getSeatTotal() == couponCode)) {
                            coup.setFareLevel(1);
                        }
                    }
                }
            }
            if (adapter != null && adapter.getItemCount() > i)
            {
                if ((adapter.getCouponCode(i).equals(String.valueOf(storeCode))) &&
                        (adapter.getCouponId(i).equals(String.valueOf(couponCode)))) {
                    if (recyclerView == null) return;
                    final CouponAdapter.CouponViewHolder vh = (CouponAdapter.CouponViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
                    if (vh == null) return;
                    // showUsedState changes the bound holder, and notifyDataSetChanged then
                    // rebinds all rows.
                    adapter.showUsedState(i, vh);
                    adapter.notifyDataSetChanged();
                }
            }
            if (clear == true)
                break;
        }
    }

    /**
     * The shared session is paused here and resumed in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        getSharedSession().pause();
    }

    /**
     * Copies the tapped row's adapter values into public fields of the CouponManager singleton
     * before forwarding. Any other code holding getInstance() sees them.
     */
    @Override
    public void onItemClick(View view, int position) {
        couponStore.keyword = adapter.getCouponCode(position);
        couponStore.category = adapter.getCouponId(position);
        // The coupon type goes into offset, and the favorite count fills both total and limit.
        couponStore.offset = adapter.getCouponType(position);
        couponStore.index = listType;
        couponStore.total = adapter.getFavoriteCount(position);
        couponStore.limit = adapter.getFavoriteCount(position);
        itemListener.onItemClick(view, position);
    }

    @Override
    public void onItemSelected(View view, int position) {
    }

    @Override
    public void onResume() {
        super.onResume();
        getSharedSession().resume();
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * On becoming visible, rows are rebuilt only if a reload is pending and no adapter is built. A
     * deferred reset fetches again; otherwise the rows already in the cache are shown.
     */
    @Override
    public void setUserVisibleHint(boolean visible) {
        if (visible) {
            if (needsReload) {
                if (!adapterBuilt) {
                    if (reloadOnResume == true) {
                        reloadCoupons();
                        // Cleared after the reload starts, so a later visibility hint only
                        // rebuilds from the cache.
                        reloadOnResume = false;
                    } else
                        showCoupons();
                }
            }
            visibleToUser = true;
        }
    }

    public CouponAdapter getAdapter() {
        return adapter;
    }

    /**
     * The scroll listener checks this before asking for another page.
     */
    public boolean hasMore() {
        return couponStore.getCache().hasMore(listType);
    }

    /**
     * The count of entries received for this list, sent as the next offset. reloadFromStart and
     * resetList set it to 0.
     */
    public int getOffset() {
        return couponStore.getCache().getPageSize(listType);
    }

    public String getImageUrl(int position) {
        String url=couponStore.getCache().getImageUrl(listType,position);
        return url == null ? "" : url;
    }

    public int getUsed(int position) {
        return couponStore.getCache().getUsed(listType,position);
    }

    public int getMile(int position) {
        return couponStore.getCache().getMile(listType,position);
    }

    /**
     * Resets the per-view state, takes the CouponManager singleton and wires the refresh, tap and
     * scroll listeners. couponStore must be set before any getter or showCoupons call.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mainView = view.findViewById(R.id.mainview);
        needsReload = true;
        filterState = new StoreHolder();
        loadingHelper = new FragmentNavigator(R.id.container, getParentFragmentManager());
        hasLoaded = false;
        resultCode = 0;
        headerShown = false;
        itemTouched = false;
        itemClicked = false;
        scrolling = false;
        touchedPosition = 0;
        viewMode = 1;
        busy = false;
        // Every getter and request reads from this singleton's cache, so nothing before this line
        // may touch the cache.
        couponStore = CouponManager.getInstance();
        final float scale = getContext().getResources().getDisplayMetrics().density;
        swipeRefresh = view.findViewById(R.id.swipeRefreshLayout);
        // The pull distance is 250 dp in pixels, rounded. With density 3.0 that is 750.5, which
        // becomes 750.
        int pixelsToTriggerSync = (int) (250 * scale + 0.5f);
        swipeRefresh.setDistanceToTriggerSync(pixelsToTriggerSync);
        // A pull runs reloadFromStart, which needs recyclerView and adapter to be non-null.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadFromStart();
            }
        });
        recyclerView = view.findViewById(R.id.GridView);
        emptyLayout = (LinearLayout) view.findViewById(R.id.nglayout);
        emptyText = (TextView) view.findViewById(R.id.ngtext);
        // Two columns. The scroll listener's end check is written for this GridLayoutManager.
        GridLayoutManager mLayoutManager = new GridLayoutManager(getContext(), 2);
        recyclerView.setLayoutManager(mLayoutManager);
        // The adapter starts over the current items. adapterBuilt stays false, so showCoupons
        // replaces it on the first build.
        if (getActivity() != null)
            adapter = new CouponAdapter(getActivity(), items, this);
        recyclerView.setAdapter(adapter);


        // A tap only records the position and sets itemClicked. Opening a coupon goes through the
        // adapter's onItemClick.
        recyclerView.addOnItemTouchListener(new RecyclerTapListener(getActivity(), new RecyclerTapListener.TapCallback() {
            @Override
            public void onTap(View view, int position) {
                    itemClicked = true;
                    touchedPosition = position;
            }
        }));


        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);
                    if (view.getAdapter() == null)    //if fast scroll when page is switching
                        return;
                    int total = view.getAdapter().getItemCount();
                    // The child count is the number of rows currently attached, which is roughly
                    // those on screen.
                    int lastAt = view.getChildCount();
                    RecyclerView.LayoutManager layoutMgr = view.getLayoutManager();
                    // GridLayoutManager extends LinearLayoutManager, so it has to be tested first
                    // to reach this branch.
                    if (layoutMgr instanceof GridLayoutManager) {
                        int nextPosition = ((GridLayoutManager) layoutMgr).findFirstVisibleItemPosition();
                        // reached the end of the loaded items: load the next page
                        if (total == lastAt + nextPosition) {
                        // No request is made once the cache reports no more entries for this
                        // listType.
                        if (!hasMore()) return;
                        if (!loadingMore) {
                            loadingMore=true;
                            loadNextPage();
                        }
                        }
                    } else if (layoutMgr instanceof LinearLayoutManager) {
                        int nextPosition = ((LinearLayoutManager) layoutMgr).findFirstVisibleItemPosition();
                    } else {
                        int[] firstVisibleItems = null;
                        int startPosition, endPosition;
                        if (layoutMgr instanceof StaggeredGridLayoutManager) {
                            firstVisibleItems = ((StaggeredGridLayoutManager) view.getLayoutManager()).findFirstVisibleItemPositions(null);
                            startPosition = firstVisibleItems[0];
                            if (total != firstVisibleItems[0] + 1) {
                                endPosition = firstVisibleItems[1];
                            }
                        }
                    }


            }
        });
        // Builds the rows if the page was already shown before its view existed. The flag is set
        // even when the cache is empty and nothing was built.
        if (visibleToUser && adapterBuilt == false) {
            showCoupons();
            adapterBuilt = true;
        }
        destroyed = false;
    }

    public int getCount() {
        return couponStore.getCache().getCount(listType);
    }

    public int getCategoryId(int position) {
        return couponStore.getCache().getCategoryId(listType,position);
    }

    public int getCouponId(int position) {
        return couponStore.getCache().getCouponId(listType,position);
    }

    /**
     * Every fragment using ConfigHolder shares one FragmentStack. It is created when absent, and a
     * new one bound to this fragment's parent FragmentManager replaces it whenever it is empty.
     */
    @Override
    public FragmentStack getSharedSession() {
        ConfigHolder.getInstance();
        if (ConfigHolder.getConfig() == null)
            ConfigHolder.setConfig(new FragmentStack(getParentFragmentManager()));
        if (ConfigHolder.getConfig().size() == 0)
            ConfigHolder.setConfig(new FragmentStack(getParentFragmentManager()));
        return ConfigHolder.getConfig();
    }

    public int getStoreId(int position) {
        return couponStore.getCache().getId(listType,position);
    }

    /**
     * The number of cached rows already built into items, kept in the cache group size by
     * setItemCount.
     */
    public int getItemCount() {
        return couponStore.getCache().getGroupSize(listType);
    }

    /**
     * Reads the cache's isPeriod value for the row.
     */
    public boolean isExpired(int position) {
        return couponStore.getCache().isPeriod(listType,position);
    }

    public String getExpiredAt(int position) {
        String url=couponStore.getCache().getExpiredAt(listType,position);
        return url == null ? "" : url;
    }

    public String getPublishedAt(int position) {
        String url=couponStore.getCache().getPublishedAt(listType,position);
        return url == null ? "" : url;
    }

    public String getTagNames(int position) {
        String url=couponStore.getCache().getTagNames(listType,position);
        return url == null ? "" : url;
    }

    public ArrayList<Tag> getTags(int position) {
        return couponStore.getCache().getTags(listType,position);
    }

    public String getTitle(int position) {
        String url=couponStore.getCache().getTitle(listType,position);
        return url == null ? "" : url;
    }

    public int getFavorite(int position) {
        return couponStore.getCache().getFavorite(listType,position);
    }

    /**
     * Adapter coupon type 1 (liked) takes the unlike path; any other type takes the like path. The
     * remaining arguments are ignored here.
     */
    @Override
    public void onCardAction(View view, int position, int id, int action, int count) {
        if (adapter == null)
            return;
        // The type comes from the adapter row, not from the count argument the caller passed in.
        if (adapter.getCouponType(position) == 1)
            unlikeCoupon(view, position);
        else
            likeCoupon(view, position);
    }

    public int getFavoriteCount(int position) {
        return couponStore.getCache().getFavoriteCount(listType,position);
    }
}
