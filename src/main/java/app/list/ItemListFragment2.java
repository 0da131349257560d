/*
 * Shows one category's stored topics, keyed by topicId, as a two-column staggered grid under a
 * banner carousel. Loading goes through refreshWithProgress, which pushes a progress dialog, then
 * loadData, whose success calls renderList to copy newly stored topics into items or
 * carouselItems. Scrolling to the bottom runs checkUpdates, which offers a full reload or loads
 * the next page. Per-category cursors such as copy start, fetch start and scroll offset live in
 * the TopicManager store, and dialogs go through the getSharedSession stack. Visibility handling
 * ignores topicId -1, so setTopicIndex comes first.
 */
package app.list;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import app.card.TopicListParser;
import app.coupon.model.ApiResponse;
import app.coupon.model.Topic;
import app.dialog.PointGetAnimationDialog;
import app.dialog.ProgressDialog;
import app.fragment.FragmentStack;
import app.listener.BannerClickListener;
import app.callback.CouponClickListener;
import app.listener.RouteListener;
import app.listener.ScrollListener;
import app.managers.ConfigHolder;
import app.managers.FavoriteManager;
import app.managers.TopicManager;
import app.managers.UrlManager;
import app.web.BaseFragment;

import jp.co.kintetsudept.app.kintetsudept.R;
import jp.pridatia.app.Core.Views.CarouselIndicator;
import jp.pridatia.app.Core.Views.CarouselViewPager;

public class ItemListFragment2 extends BaseFragment implements View.OnClickListener, CouponClickListener, BannerClickListener {
    public AlertDialog dialog;
    RecyclerView gridView;
    public NestedScrollView scrollView;
    TopicsSellAdapter gridAdapter;
    CouponClickListener itemListener;
    FavoriteManager dataFetcher;
    TopicManager dataManager;
    /**
     * Number of topics routed to the carousel since the last reset or fetch from index 0; the
     * scroll handler subtracts it from the grid's item count when testing for the end of the list.
     */
    private int loadedCount = 0;
    private LinearLayout noResultLayout;
    private TextView noResultText;
    private BannerClickListener bannerListener;
    private SwipeRefreshLayout swipeRefreshLayout;
    private CarouselIndicator carouselIndicator;
    private View carouselSeparator;
    private View carouselBottomSpace;
    private View carouselLayout;
    /**
     * Grid copy of the stored topics, built by renderList and patched by position in the callback
     * classes; resetList sets it to null until renderList or onViewCreated recreates it.
     */
    ArrayList<Topic> items;
    /**
     * Set by the reload offered in checkUpdates; the visibility paths and onViewCreated clear it,
     * and in onViewCreated with pendingRefresh it makes renderList run.
     */
    public boolean needsReload;
    /**
     * True once renderList has built the adapters; while true, renderList only tells the adapter
     * about appended items.
     */
    public boolean listLoaded;
    LinearLayout mainView;
    /**
     * False until the first onViewCreated, which then skips resetList on later creations; refresh
     * sets it false again, and the visibility code renders only while it is true.
     */
    private boolean viewReady;
    /**
     * Key into the per-category store; -1 until setTopicIndex, and the visibility handlers return
     * early while it is -1.
     */
    int topicId;
    /**
     * When topicIndex + 1 equals topicId, for example index 2 with id 3, the page runs in a mode
     * that hides the carousel and keeps only topics with transfers 1 among those above access
     * level 10.
     */
    int topicIndex;
    /**
     * Set by resetState when the carousel reload must wait; the next visible setUserVisibleHint,
     * or onViewCreated with pendingRefresh, runs reloadCarousel instead of renderList.
     */
    public boolean pendingCarousel;
    private BannerPagerAdapter carouselAdapter;
    private ArrayList<Topic> carouselItems;
    private CarouselViewPager carouselPager;
    /**
     * Tick limit and counter used by pollItemStatus.
     */
    private int maxPages = 10;
    private int pageCounter = 0;
    private int unusedCount = 0;
    /**
     * Set by setCurrentTopic and consumed once by the next onViewCreated.
     */
    private boolean pendingRefresh;
    /**
     * True while a load is in flight and before the first render; the scroll handler starts paging
     * only when it is false, and renderList and the load error paths set it false.
     */
    private boolean progressShown;

    /**
     * Held true while a scroll restore chain runs; it blocks a second restore and also blocks
     * paging in the scroll handler.
     */
    private AtomicBoolean loadingFlag;
    private boolean attached;
    /**
     * Last value passed to setUserVisibleHint; onPause and onDestroyView use it to decide whether
     * to save scroll or tear down.
     */
    private boolean userVisible;


    public ItemListFragment2() {
        super();
        items = new ArrayList<Topic>();
        loadingFlag = new AtomicBoolean(false);
        topicIndex = 0;
        topicId = -1;
        loadedCount = 0;
        needsReload = false;
        listLoaded = false;
        viewReady = false;
        pendingRefresh = false;
        progressShown = true;
        pendingCarousel = false;
        carouselItems = new ArrayList<>();
    }

    /**
     * The stored count read back by getStartIndex is the index of the next stored topic renderList
     * copies; resetList sets it to 0 so the next render copies from the first topic.
     */
    private void setReadPosition(int position) {
        if (dataManager != null && dataManager.getTopics() != null) {
            dataManager.getTopics().setCount(topicId, position);
        }
    }

    /**
     * Saved scroll Y, written by setScrollOffset through setSortOrder; 0 when no store exists.
     */
    private int getSavedOffset() {
        return dataManager != null && dataManager.getTopics() != null ? dataManager.getTopics().getSortOrder(topicId) : 0;
    }

    /**
     * The first child's top, stored through setLimit when the scroll position is saved.
     */
    private void setTopOffset(int top) {
        if (dataManager != null && dataManager.getTopics() != null) {
            dataManager.getTopics().setLimit(topicId, top);
        }
    }

    /**
     * Written through setLoadedCount and read back by getStatus as the start index of the next
     * fetchRanking; clearState zeroes it so fetching restarts at 0.
     */
    private void setLastReadAt(int position) {
        if (dataManager != null && dataManager.getTopics() != null) {
            dataManager.getTopics().setLoadedCount(topicId, position);
        }
    }

    private int getStartIndex() {
        return dataManager != null && dataManager.getTopics() != null ? dataManager.getTopics().getCount(topicId) : 0;
    }

    /**
     * Drops both in-memory copies and detaches their adapters without touching the stored topics,
     * which clearState removes. listLoaded false makes the next renderList build new adapters, and
     * read position 0 makes it copy from the first stored topic.
     */
    final void resetList() {
        listLoaded = false;
        progressShown = true;
        loadingFlag.set(false);
        setReadPosition(0);
        loadedCount = 0;
        items = null;
        if (gridAdapter != null) {
            gridAdapter.release();
        }
        if (gridView != null) {
            gridView.setAdapter(null);
            gridView.refreshDrawableState();
        }
        carouselItems = null;
        if (carouselPager != null) {
            carouselPager.removeAllViews();
            carouselPager.setAdapter(null);
        }

        if (carouselAdapter != null) {
            carouselAdapter.invalidateImages(getContext());
        }
    }

    public void setListeners(CouponClickListener itemListener, BannerClickListener bannerListener) {
        this.itemListener = itemListener;
        this.bannerListener = bannerListener;
    }

    public void setTopicIndex(int id) {
        topicId = id;
    }

    public void setPageIndex(int index) {
        topicIndex = index;
    }

    /**
     * Number of stored topics for this category; renderList copies up to this index.
     */
    public int getCount() {
        return dataManager != null && dataManager.getTopics() != null ? dataManager.getTopics().getValidCount(topicId) : 0;
    }

    public boolean hasMore() {
        return dataManager != null && dataManager.getTopics() != null ? dataManager.getTopics().hasMore(topicId) : false;
    }

    /**
     * Fetch start index that loadData passes to fetchRanking; 0 means a first page.
     */
    private int getStatus() {
        return dataManager != null && dataManager.getTopics() != null ? dataManager.getTopics().getLoadedCount(topicId) : 0;
    }

    private Topic getItem(int position) {
        return dataManager != null && dataManager.getTopics() != null ? dataManager.getTopics().getTopic(topicId, position) : null;
    }

    public void setLastRead(int count) {
        if (dataManager != null && dataManager.getTopics() != null) {
            dataManager.getTopics().setValidCount(topicId, count);
        }
    }

    public TopicsSellAdapter getGridAdapter() {
        return gridAdapter;
    }

    public BannerPagerAdapter getCarouselAdapter() {
        return carouselAdapter;
    }

    /**
     * Visible: renders once the view exists and nothing is loaded yet. Hidden: lets the adapter
     * recycle each position's holder, which is null for positions not laid out, disables pooling
     * for view type 0, removes the grid views and calls resetList, so the next visible call
     * renders again from the stored topics.
     */
    public void applyVisibility(boolean isVisible) {
        if (topicId == -1) {
            return;
        } else if (isVisible) {
            if (viewReady) {
                if (!listLoaded) {
                    renderList();
                }
                needsReload = false;
            }

        } else {
            if (gridAdapter == null) {
                return;
            } else if (gridView == null) {
                return;
            } else if (gridView.getAdapter() == null) {
                return;
            } else if (gridView.getAdapter().getItemCount() < 0) {
            } else {
                for (int i = 0; i < gridView.getAdapter().getItemCount(); ++i) {
                    gridAdapter.recycleViewHolder(getContext(), ((TopicsSellAdapter.TopicViewHolder) gridView.findViewHolderForAdapterPosition(i)), i);
                }
                if (carouselAdapter != null) {
                    carouselAdapter.invalidateImages(getContext());
                }
                gridView.getRecycledViewPool().setMaxRecycledViews(0, 0);
                gridView.removeAllViewsInLayout();
                gridView.removeAllViews();
                listLoaded = false;
                viewReady = true;
                resetList();
            }
        }
    }

    /**
     * Clears the list without touching the stored topics. fromButton reloads the carousel from the
     * server now; otherwise the reload waits in pendingCarousel for the page's next visibility.
     */
    public void resetState(boolean fromButton) {
        listLoaded = false;
        viewReady = true;
        needsReload = false;
        resetList();
        if (fromButton) {
            reloadCarousel();
        } else {
            pendingCarousel = true;
        }
    }

    /**
     * Applies a like state and count to the topic whose priority equals id, in three places in
     * order: the store, the items copy, then the on-screen holder. It stops early when the store
     * has no match, and the holder step stops when the grid is gone or the card is not laid out,
     * after both model copies are already updated.
     */
    public void updateLikeCount(int id, int state, int likes) {
        if (dataManager.getTopics() == null) {
            return;
        } else {
            boolean found = false;
            for (int i = 0; i < dataManager.getTopics().getValidCount(topicId); ++i) {
                Topic topic = dataManager.getTopics().getTopic(topicId, i);
                if (topic.getPriority() == id) {
                    topic.setTransfers(state);
                    topic.setPriceCap(likes);
                    found = true;
                    break;
                }
            }
            if (!found) {
                return;
            }

            if (items != null) {
                for (int i = 0; i < items.size(); ++i) {
                    Topic topic = items.get(i);
                    if (topic != null && topic.getPriority() == id) {
                        topic.setTransfers(state);
                        topic.setPriceCap(likes);
                        break;
                    }
                }
            }
            if (gridAdapter != null) {
                for (int i = 0; i < gridAdapter.getItemCount(); ++i) {
                    if (gridAdapter.getTopicId(i) == id) {
                        if (gridView == null) {
                            return;
                        }
                        TopicsSellAdapter.TopicViewHolder viewHolder = (TopicsSellAdapter.TopicViewHolder) gridView.findViewHolderForAdapterPosition(i);
                        if (viewHolder == null) {
                            return;
                        } else {
                            gridAdapter.refreshLikeIcon(i, state, viewHolder);
                            gridAdapter.refreshIineCount(i, likes, viewHolder);
                            gridAdapter.notifyItemChanged(i);
                            break;
                        }
                    }
                }
            } else {
                return;
            }
        }
    }

    /**
     * Marks the topic with priority id as reserved with seat count 0, using the same store, items
     * and holder order and early exits as updateLikeCount; the holder gets resetBadges.
     */
    public void updateReadState(int id) {
        if (dataManager.getTopics() == null) {
            return;
        } else {
            boolean found = false;
            for (int i = 0; i < dataManager.getTopics().getValidCount(topicId); ++i) {
                Topic topic = dataManager.getTopics().getTopic(topicId, i);
                if (topic.getPriority() == id) {
                    topic.setReserved(true);
                    topic.setSeatCount(0);
                    found = true;
                    break;
                }
            }
            if (!found) {
                return;
            }

            if (items != null) {
                for (int i = 0; i < items.size(); ++i) {
                    Topic topic = items.get(i);
                    if (topic != null && topic.getPriority() == id) {
                        topic.setSeatCount(0);
                        topic.setReserved(true);
                        break;
                    }
                }
            }
            if (gridAdapter != null) {
                for (int i = 0; i < gridAdapter.getItemCount(); ++i) {
                    if (gridAdapter.getTopicId(i) == id) {
                        if (gridView == null) {
                            return;
                        }
                        TopicsSellAdapter.TopicViewHolder viewHolder = (TopicsSellAdapter.TopicViewHolder) gridView.findViewHolderForAdapterPosition(i);
                        if (viewHolder == null) {
                            return;
                        } else {
                            gridAdapter.resetBadges(i, viewHolder);
                            gridAdapter.notifyItemChanged(i);
                            break;
                        }
                    }
                }
            } else {
                return;
            }
        }
    }

    /**
     * Stores the page index and arms pendingRefresh for the next onViewCreated.
     */
    public void setCurrentTopic(int position) {
        topicIndex = position;
        pendingRefresh = true;
    }

    /**
     * Saves scroll Y through setScrollOffset and the first child's top through setTopOffset; with
     * no child nothing is written.
     */
    private void saveScrollPosition() {
        if (scrollView == null) {
            return;
        } else {
            View firstChild = scrollView.getChildAt(0);
            if (firstChild != null) {
                int offset = scrollView.getScrollY();
                int top = firstChild.getTop();
                setScrollOffset(offset);
                setTopOffset(top);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.item_app_sg, container, false);
    }


	/**
	 * Ignored while a card action has mainView disabled. Before forwarding, the banner's id, like
	 * flag and group are copied into TopicManager's sortIndex, filterIndex and topicIndex fields.
	 */
	@Override
	public void onBannerClick(View item, int position) {
        if (!mainView.isEnabled()) {
            return;
        }
        dataManager.sortIndex = carouselAdapter.getItemId(position);
        dataManager.filterIndex = carouselAdapter.getLikeFlag(position);
        dataManager.topicIndex = carouselAdapter.getItemGroup(position);

        bannerListener.onBannerClick(item, position);
    }

	/**
	 * Same as onBannerClick for a grid card, except that TopicManager's topicIndex receives the
	 * adapter's getIineCount value.
	 */
	@Override
	public void onItemClick(View item, final int position) {
        if (!mainView.isEnabled()) {
            return;
        }
        dataManager.sortIndex = gridAdapter.getTopicId(position);
        dataManager.filterIndex = gridAdapter.getLikeFlag(position);
        dataManager.topicIndex = gridAdapter.getIineCount(position);
		itemListener.onItemClick(item, position);
	}

	@Override
	public void onCardAction(final View item, final int position, final int id, int action, final int count) {
        if (!mainView.isEnabled()) {
            return;
        }

        // A liked topic (flag 1) is unliked through the alt request with a progress dialog; any
        // other starts with the like request.
        if (gridAdapter.getLikeFlag(position) != 1) {
            sendItemLike(item, position);
        } else {
            runAltItemAction(item, position);
        }
	}

	@Override
	public void onItemSelected(View item, int position) {

	}
	
	public void onItemMenu(View item, int position) {
	}

	/**
	 * Carousel auto-advance resumes only with more than one banner.
	 */
	@Override
	public void onResume() {
		super.onResume();
        if (carouselItems != null && carouselItems.size() > 1) {
            if (carouselPager != null) {
                carouselPager.setAutoMove(true);
            }
        }
	}

	/**
	 * Stops auto-advance, then saves the scroll position only for a page the user sees whose grid
	 * has items, so a hidden page keeps its earlier saved offset.
	 */
	@Override
	public void onPause() {
		super.onPause();
        if (carouselItems != null && carouselItems.size() > 1) {
            if (carouselPager != null) {
                carouselPager.setAutoMove(false);
            }
        }
        if (gridView == null) {
            return;
        } else if (gridView.getAdapter() == null) {
            return;
        } else if (gridView.getAdapter().getItemCount() == 0) {
            return;
        } else {
            if (userVisible) {
                saveScrollPosition();
            }
        }
	}

	@Override
	public void onClick(View item) {
	}

    /**
     * Shows or hides the carousel block from carouselItems, leaving the views untouched when the
     * list is null. It is hidden when there are no banners or in the topicIndex + 1 == topicId
     * mode. Otherwise a new BannerPagerAdapter starts at its start position; the indicator and
     * auto-advance appear only with two or more banners, and a single banner gets the bottom
     * spacer instead.
     */
    private void setupCarousel() {
        if (carouselItems == null) {
            return;
        } else if (carouselItems.size() == 0 || topicIndex + 1 == topicId) {
            carouselLayout.setVisibility(View.GONE);
            carouselIndicator.setVisibility(View.GONE);
            carouselBottomSpace.setVisibility(View.GONE);
            carouselSeparator.setBackgroundColor(getResources().getColor(R.color.color_clear));
        } else {
            carouselAdapter = new BannerPagerAdapter(getContext(), carouselItems, this);
            carouselPager.setAdapter(carouselAdapter);
            // Keeps three pages on each side of the current page alive in the ViewPager.
            carouselPager.setOffscreenPageLimit(3);
            carouselPager.setCurrentItem(carouselAdapter.getStartPosition());
            if (carouselItems.size() > 1) {
                carouselIndicator.setVisibility(View.VISIBLE);
                carouselBottomSpace.setVisibility(View.GONE);
                carouselSeparator.setBackgroundColor(getResources().getColor(R.color.pridatiaBlue));
                carouselIndicator.setCount(carouselItems.size());
                carouselPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        carouselIndicator.setCurrentPosition(position);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });

                carouselPager.setAutoMove(true);
            } else {
                carouselIndicator.setVisibility(View.GONE);
                carouselBottomSpace.setVisibility(View.VISIBLE);
                carouselSeparator.setBackgroundColor(getResources().getColor(R.color.pridatiaBlue));
            }
            carouselLayout.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Requests one page of rankings starting at the stored fetch start; index 0 is a first page,
     * so the carousel count restarts. shadow true keeps the rest of the dialog stack up after
     * success, which renderList uses when it chains another page.
     */
    private void loadData(final boolean shadow) {
        final int index = getStatus();
        String topicText = dataManager.getTopicLabel(topicId);
        int position = dataManager.findTopicIndex(topicId);
        int sortId = dataManager.indexOfFavorites(topicId);
        int sortCount = dataManager.countSorts(topicId);
        if (index == 0) {
            loadedCount = 0;
        }
        dataManager.fetchRanking(getContext(), index, -1, topicText, position, sortId, sortCount, topicId, 0, new RouteListener() {
            @Override
            public void invalidate() {
                getSharedSession().popTo("PROGRESS");
                getSharedSession().popAll();
                swipeRefreshLayout.setRefreshing(false);
                progressShown = false;
                showUpdateDialog(dialog);
            }


            @Override
            public void dispatch(ApiResponse response) {
                getSharedSession().popTo("PROGRESS");
                getSharedSession().popAll();
                swipeRefreshLayout.setRefreshing(false);
                progressShown = false;
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        refreshWithProgress(false);
                    }
                };
                showErrorDialog(dialog, response, listener, true);
            }


            @Override
            public void glow(TopicListParser result) {
                // PROGRESS is always popped on success, but the rest of the stack is kept when
                // shadow is set.
                getSharedSession().popTo("PROGRESS");
                if (!shadow) {
                    getSharedSession().popAll();
                }
                swipeRefreshLayout.setRefreshing(false);

                // The server flagged this topic's data as changed, so a full reload is offered
                // unless a dialog is already up. OK clears the flag and the stored topics, resets
                // the list and fetches again from the start. If a dialog is already showing, this
                // result is dropped without rendering.
                if (result.isFlagged(topicId)) {
                    if (dialog != null && dialog.isShowing()) {
                    } else {
                        // Kept in the field so that a later flagged result sees it showing and
                        // does not open a second dialog.
                        dialog = null;
                        dialog = new AlertDialog.Builder(getContext()).setMessage("データが更新されました。\n最新の情報を表示しなおします。").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dataManager.getTopics().setFlagged(topicId, false);
                                clearState();
                                refreshWithProgress(false);
                            }
                        }).show();
                        progressShown = false;
                        return;
                    }
                } else {
                    renderList();

                }
            }
        });
    }

    /**
     * Copies stored topics from getStartIndex up to getCount into the in-memory lists, then builds
     * the grid on first load or tells the adapter about appended items. With no stored topics and
     * no more pages it shows the empty layout instead, with a mode-specific message. It skips
     * copying only when no pages remain and every stored topic was already copied.
     */
    private void renderList() {
        try {
            if (gridView == null) {
                gridView = (RecyclerView) getView().findViewById(R.id.GridView);

            }
            if (!hasMore() && getCount() == 0) {
                carouselLayout.setVisibility(View.GONE);
                gridView.setVisibility(View.GONE);
                noResultLayout.setVisibility(View.VISIBLE);
                if (topicIndex + 1 == topicId) {
                    noResultText.setText(R.string.err_list_topics_iine);
                } else {
                    noResultText.setText(R.string.err_list_topics);
                }
                return;
            }
            noResultLayout.setVisibility(View.GONE);
            if (hasMore() || getStartIndex() != getCount()) {
                if (items == null) {
                    items = new ArrayList<Topic>();
                }
                if (carouselItems == null) {
                    carouselItems = new ArrayList<Topic>();
                }
                final int beforeSize = items.size();
                int itemCount = 0;
                int carouselCount = 0;
                for (int i = getStartIndex(); i < getCount(); ++i) {
                    Topic topic = getItem(i);
                    // Topics at access level 10 or below go to the grid. Above 10 they go to the
                    // carousel, or, in the topicIndex + 1 == topicId mode, to the grid only when
                    // transfers is 1. For example, levels 5, 20 and 8 in normal mode give two grid
                    // items and one banner, so loadedCount rises by 1.
                    if (topic.getAccessLevel() <= 10) {
                        itemCount++;
                        // Each copy gets the WEB-03 URL with the topic's priority appended, and
                        // null strings become empty strings.
                        items.add(new Topic(topic.getPriority(), UrlManager.getInstance().getUrlById("WEB-03").getUrl() + String.valueOf(topic.getPriority()),
                                topic.getCarrier() == null ? "" : topic.getCarrier(),
                                topic.getDeparture() == null ? "" : topic.getDeparture(),
                                topic.getArrival() == null ? "" : topic.getArrival(),
                                topic.getNotice() == null ? "" : topic.getNotice(),
                                topic.getPriceCap(),
                                topic.getTransfers(),
                                topic.getLegs(),
                                topic.getEndHour(),
                                topic.getStartHour(),
                                topic.getRemark() == null ? "" : topic.getRemark(),
                                topic.getSeatCount(), topic.isReserved(), topic.isPaid()
                        ));

                    } else {
                        if (topicIndex + 1 == topicId) {
                            if (topic.getTransfers() == 1) {
                                itemCount++;
                                items.add(new Topic(topic.getPriority(), UrlManager.getInstance().getUrlById("WEB-03").getUrl() + String.valueOf(topic.getPriority()),
                                        topic.getCarrier() == null ? "" : topic.getCarrier(),
                                        topic.getDeparture() == null ? "" : topic.getDeparture(),
                                        topic.getArrival() == null ? "" : topic.getArrival(),
                                        topic.getNotice() == null ? "" : topic.getNotice(),
                                        topic.getPriceCap(),
                                        topic.getTransfers(),
                                        topic.getLegs(),
                                        topic.getEndHour(),
                                        topic.getStartHour(),
                                        topic.getRemark() == null ? "" : topic.getRemark(),
                                        topic.getSeatCount(), topic.isReserved(), topic.isPaid()
                                ));
                            }
                        } else {
                            carouselCount++;
                            carouselItems.add(new Topic(topic.getPriority(), UrlManager.getInstance().getUrlById("WEB-03").getUrl() + String.valueOf(topic.getPriority()),
                                    topic.getCarrier() == null ? "" : topic.getCarrier(),
                                    topic.getDeparture() == null ? "" : topic.getDeparture(),
                                    topic.getArrival() == null ? "" : topic.getArrival(),
                                    topic.getNotice() == null ? "" : topic.getNotice(),
                                    topic.getPriceCap(),
                                    topic.getTransfers(),
                                    topic.getLegs(),
                                    topic.getEndHour(),
                                    topic.getStartHour(),
                                    topic.getRemark() == null ? "" : topic.getRemark(),
                                    topic.getSeatCount(), topic.isReserved(), topic.isPaid()
                            ));
                            loadedCount++;
                        }
                    }
                    // getStartIndex reads the stored value back, so each pass advances it by one;
                    // copying from 4 while getCount is 9 leaves it at 9, and the next render
                    // starts at the first topic stored later.
                    setReadPosition(getStartIndex() + 1);
                }

                // First load: builds both adapters over the copies, restores the saved scroll,
                // sets up the carousel, and fetches another page with the dialog stack kept when
                // more pages remain and the grid got fewer items than the carousel, for example 2
                // grid items against 5 banners.
                if (!listLoaded) {
                    if (getCount() != 0) {
                        listLoaded = true;
                        // Adapters are created only when getActivity() is non-null.
                        gridAdapter = null;
                        if (getActivity() != null) {
                            gridAdapter = new TopicsSellAdapter(getActivity(), items, ItemListFragment2.this);
                            carouselAdapter = new BannerPagerAdapter(getActivity(), carouselItems, ItemListFragment2.this);
                        }

                        gridView.setLayoutManager(new StaggeredGridLayoutManager(2, 1));
                        gridView.setAdapter(gridAdapter);
                        scheduleScroll(getSavedOffset(), 0);
                        gridView.setVisibility(View.VISIBLE);

                        setupCarousel();
                        if (hasMore() && itemCount < carouselCount) {
                            refreshWithProgress(true);
                            // すべて取得するまでプログレスを維持
                        }
                    } else {
                        // Reached only with more pages remaining, since the empty case already
                        // returned above, so another page is fetched.
                        refreshWithProgress(true);
                        // すべて取得するまでプログレスを維持
                    }

                } else {
                    // Later loads: if the grid was empty before, everything is rebound; otherwise
                    // only the new range is, so beforeSize 10 and itemCount 4 insert positions 10
                    // to 13.
                    if (beforeSize == 0) {
                        gridAdapter.notifyDataSetChanged();
                        return;
                    } else {
                        gridAdapter.notifyItemRangeInserted(beforeSize, itemCount);
                    }
                }
            }
        } finally {
            // Runs on every exit, including the empty-layout return, so scroll paging can start
            // again.
            progressShown = false;
        }
    }

    /**
     * Restores the scroll view to offset after delay ms. It returns false without scheduling when
     * offset is 0 or less, or when a restore already holds loadingFlag.
     */
    private boolean scheduleScroll(final int offset, final int delay) {
        return scheduleScrollStep(offset, delay, 0);
    }

    // Retries the scroll up to three times while the content is still shorter than the target offset
    private boolean scheduleScrollStep(final int offset, final int delay, final int step) {
        if (offset <= 0) return false;
        if (step == 0) {
            // Step 0 claims the flag atomically, so only one chain runs at a time. Later steps go
            // on only while the flag is still held, so resetList or onViewCreated clearing it
            // stops a chain at its next step.
            if (!loadingFlag.compareAndSet(false, true)) return false;
        } else {
            if (!loadingFlag.get()) return false;
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean retry = false;
                try {
                    if (scrollView == null || mainView == null) return;
                    int i = step + 1;
                    int forecast = mainView.getMeasuredHeight();
                    scrollView.scrollTo(0, offset);
                    final int observed = scrollView.getScrollY();
                    // Retries after 100 ms when the scroll fell short of both the target and
                    // mainView's measured height, as while content is still being laid out; for
                    // example target 1500, reached 900 and height 2000 retries. Because i is step
                    // + 1, at most steps 0, 1 and 2 run.
                    if (observed < forecast && observed < offset && i < 3)
                        retry = scheduleScrollStep(offset, 100, i);
                } finally {
                    // A scheduled retry takes over the flag, so only the final run of a chain
                    // releases it.
                    if (!retry) {
                        loadingFlag.set(false);
                    }
                }
            }
        }, delay);
        return true;
    }

    /**
     * Stored through setSortOrder and read back by getSavedOffset.
     */
    private void setScrollOffset(int offset) {
        if (dataManager != null && dataManager.getTopics() != null) {
            dataManager.getTopics().setSortOrder(topicId, offset);
        }
    }

    /**
     * Binds the views each time the view is created. The adapter, items and carousel list survive
     * a rebuild when onDestroyView kept them, and a pendingRefresh from setCurrentTopic then picks
     * one of three visibility paths.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        attached = true;

        // Leftover items mean the earlier grid still holds views, so they are cleared with pooling
        // for view type 0 disabled.
        if (items != null && items.size() > 0) {
            needsReload = false;
            if (gridView != null) {
                gridView.getRecycledViewPool().setMaxRecycledViews(0, 0);
                gridView.removeAllViews();
            }
        }

        carouselLayout = view.findViewById(R.id.carouselLayout);
        carouselPager = (CarouselViewPager) view.findViewById(R.id.carousel);
        carouselPager.setId(R.id.carousel);
        carouselIndicator = (CarouselIndicator) view.findViewById(R.id.carouselIndicator);
        carouselBottomSpace = view.findViewById(R.id.carouselBottomSpace);
        carouselSeparator = view.findViewById(R.id.carouselSeparator);
        mainView = (LinearLayout) view.findViewById(R.id.mainview);

        // Only the first creation resets; later creations keep the copies built earlier.
        if (!viewReady) {
            resetList();
        }
        // Clears any restore chain left from an earlier view so that a new restore can start.
        loadingFlag.set(false);
        viewReady = true;

        dataManager = TopicManager.getInstance();
        dataFetcher = FavoriteManager.getInstance();

        final float scaleDp = getContext().getResources().getDisplayMetrics().density;

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        // A 250 dp pull converted to pixels with rounding; at density 3.0 that is 750 px.
        swipeRefreshLayout.setDistanceToTriggerSync((int) ((250) * scaleDp + 0.5f));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        gridView = (RecyclerView) view.findViewById(R.id.GridView);
        gridView.setHasFixedSize(true);
        gridView.setItemViewCacheSize(1);
        gridView.setDrawingCacheEnabled(true);
        gridView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        noResultLayout = (LinearLayout) view.findViewById(R.id.nglayout);
        noResultText = (TextView) view.findViewById(R.id.ngtext);


        gridView.setLayoutManager(new StaggeredGridLayoutManager(2, 1));
        // An adapter kept from an earlier view is reused as it is; otherwise a new one wraps
        // items.
        if (gridAdapter == null) {
            if (items == null) {
                items = new ArrayList<Topic>();
            }
            gridAdapter = new TopicsSellAdapter(getActivity(), items, this);
        }

        ((androidx.recyclerview.widget.SimpleItemAnimator) gridView
                .getItemAnimator()).setSupportsChangeAnimations(false);
        // With change animations off and no item animator, notifyItemChanged rebinds cards in
        // place.
        gridView.setItemAnimator(null);
        gridView.setAdapter(gridAdapter);

        // carouselItems is null after resetList, in which case the carousel views keep their state
        // until renderList rebuilds the list.
        if (carouselItems != null) {
            setupCarousel();
        }

        scrollView = (NestedScrollView) view.findViewById(R.id.scrollView);

        // Paging is tested only at the exact bottom, where scrollY equals content height minus
        // viewport height, for example 3000 - 1800 = 1200.
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldLeft, int oldY) {

                if (gridView.getAdapter() == null) {
                    return;
                }
				/*
                 * 指定したViewがスクロールの終端に到達しているかをチェック
				 */
                if (scrollY == v.getChildAt(0).getMeasuredHeight()
                        - v.getMeasuredHeight()) {
                    final int itemCount = gridView.getAdapter().getItemCount();
                    // This is the number of attached child views, used as a window size rather
                    // than as a position.
                    final int lastVisibleItem = gridView.getChildCount();
                    boolean nearEnd = false;

                    RecyclerView.LayoutManager layoutManager = gridView.getLayoutManager();


                    // Only the staggered branch decides paging; every layout manager set in this
                    // class is staggered, and the other branches only query positions.
                    if (layoutManager instanceof GridLayoutManager) {
                        GridLayoutManager manager = (GridLayoutManager) layoutManager;
                        manager.findFirstVisibleItemPosition();

                    } else if (layoutManager instanceof LinearLayoutManager) {
                        LinearLayoutManager manager = (LinearLayoutManager) layoutManager;
                        manager.findFirstVisibleItemPosition();

                    } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                        StaggeredGridLayoutManager manager = (StaggeredGridLayoutManager) gridView.getLayoutManager();

                        int[] firstVisibleItem = null;
                        // With a null array the manager returns one entry per span, two here, read
                        // as [0] and [1].
                        firstVisibleItem = manager.findFirstVisibleItemPositions(firstVisibleItem);
                        int firstVisibleItemPosition = firstVisibleItem[0];
                        int firstVisibleItemPosition1 = firstVisibleItem[1];

                        int[] lastVisibleItem1 = null;
                        lastVisibleItem1 = manager.findLastVisibleItemPositions(lastVisibleItem1);
                        int lastVisibleItemPosition = lastVisibleItem1[0];
                        int lastVisibleItemPosition1 = lastVisibleItem1[1];


                        // Near the end of the list, excluding the items moved to the carousel
                        if ((itemCount - loadedCount) < (firstVisibleItemPosition + (lastVisibleItem)) || (itemCount - loadedCount) < (firstVisibleItemPosition1 + (lastVisibleItem))) {
                            // For example, with 20 items, loadedCount 4, a child count of 8 and
                            // first positions 10 and 11, 16 is less than 18, so the end is near.
                            nearEnd = true;
                        }
                        if ((itemCount - loadedCount) < (lastVisibleItemPosition + (lastVisibleItem)) || (itemCount - loadedCount) < (lastVisibleItemPosition1 + (lastVisibleItem))) {
                            nearEnd = true;
                        }

                        // モーダルの場合何もしない
                        if (getSharedSession().size() > 0) {
                            return;
                        }
                        // Pages only when the end is near, no scroll restore holds the flag, the
                        // server has more pages and no load is in flight; progressShown is set
                        // before checkUpdates so further scroll events skip until that load ends.
                        if (nearEnd && !loadingFlag.get()) {
                            if (hasMore()) {
                                if (!progressShown) {
                                    progressShown = true;
                                    checkUpdates();
                                }
                            }
                        }
                    }
                }
            }
        });

        // pendingRefresh is consumed once. A pending reload renders the list, a page the user sees
        // runs a deferred carousel reload, and a hidden page is torn down like
        // applyVisibility(false), with a new layout manager and auto-advance off.
        if (pendingRefresh) {
            pendingRefresh = false;
            if (needsReload) {
                if (viewReady && !listLoaded) {
                    renderList();
                }
                needsReload = false;
            } else if (userVisible) {
                if (pendingCarousel) {
                    reloadCarousel();
                    pendingCarousel = false;
                }
            } else {
                if (gridAdapter == null) {
                    return;
                } else if (gridView == null) {
                    return;
                } else if (gridView.getAdapter() == null) {
                    return;
                } else if (gridView.getAdapter().getItemCount() < 0) {
                } else {
                    for (int i = 0; i < gridView.getAdapter().getItemCount(); ++i) {
                        gridAdapter.recycleViewHolder(getContext(), ((TopicsSellAdapter.TopicViewHolder) gridView.findViewHolderForAdapterPosition(i)), i);
                    }
                    gridView.getRecycledViewPool().setMaxRecycledViews(0, 0);
                    gridView.removeAllViews();
                    listLoaded = false;
                    viewReady = true;
                    resetList();
                    gridView.setLayoutManager(new StaggeredGridLayoutManager(2, 1));
                    carouselPager.setAutoMove(false);
                }
            }
        } else if (listLoaded) {
            // Without a pending refresh, a loaded list gets its saved scroll restored after 100
            // ms.
            scheduleScroll(getSavedOffset(), 100);
        }
    }

    /**
     * Tears down only a page the user cannot see: it resets the list through
     * applyVisibility(false) and releases the view references, so the next onViewCreated rebinds
     * them. A visible page keeps its references and its adapter.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (!userVisible) {
            applyVisibility(false);
            attached = false;
            swipeRefreshLayout = null;
            scrollView = null;
            if (carouselPager != null) {
                carouselPager.removeAllViews();
                carouselPager.setAdapter(null);
                carouselPager = null;
            }
            carouselLayout = null;
            carouselIndicator = null;
            carouselBottomSpace = null;
            carouselSeparator = null;
            mainView = null;
            gridAdapter = null;
            if (gridView != null) {
                gridView.setAdapter(null);
                gridView = null;
            }
            noResultLayout = null;
            noResultText = null;
        }
    }

    /**
     * Ignored until topicId is set. Becoming visible renders a list not yet loaded, with a pending
     * carousel reload taking the place of renderList, and resumes auto-advance. Becoming hidden,
     * given a grid with an adapter, stops auto-advance, rewinds the carousel to its start and
     * saves the scroll position.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (topicId == -1) {
            return;
        }
        userVisible = isVisibleToUser;
        if (isVisibleToUser) {
            if (viewReady) {
                if (!listLoaded) {
                    if (pendingCarousel) {
                        reloadCarousel();
                        pendingCarousel = false;
                    } else if (attached) {
                        // renderList runs only after onViewCreated has set attached, because it
                        // needs the bound views.
                        renderList();
                    }
                }
                needsReload = false;
            }
            if (carouselItems != null && carouselItems.size()
                    > 1) {
                if (carouselPager != null) {
                    carouselPager.setAutoMove(true);
                }
            }
        } else {
            if (gridAdapter == null) {
                return;
            } else if (gridView == null) {
                return;
            } else if (gridView.getAdapter() == null) {
                return;
            }
            if (carouselItems != null && carouselItems.size() > 1) {
                if (carouselPager != null) {
                    carouselPager.setAutoMove(false);
                    carouselPager.setCurrentItem(carouselAdapter.getStartPosition());
                }
            }
            if (scrollView == null || gridView.getAdapter().getItemCount() < 0) {
                return;
            } else {
                saveScrollPosition();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a fixed NOW_MODE of 0 is saved; the list state lives in the store and in the
        // fields.
        outState.putInt("NOW_MODE", 0);
    }


    /**
     * Returns the FragmentStack kept in ConfigHolder, replacing it with a new one on the parent
     * fragment manager when it is missing or empty.
     */
    @Override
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

    /**
     * Starts the like flow: disables mainView against further taps and sends the favorites request
     * for the card's topic id to ItemActionCallback; no progress dialog is pushed here.
     */
    final void sendItemLike(final View item, final int position) {
        mainView.setEnabled(false);
        final int index = gridAdapter.getTopicId(position);
        dataFetcher.fetchFavorites(getContext(), 4, index, 0, new ItemActionCallback(this, item, position));
    }

    /**
     * Alt request for the card's topic id; ReloadCallback handles the result.
     */
    private void sendAltAction(final View item, final int position) {
        dataManager.fetchMedia(getContext(), gridAdapter.getTopicId(position), new ReloadCallback(this, position, item));
    }

    /**
     * Detail request for the card's topic id; DetailLoadCallback handles the result.
     */
    private void sendAction(final View item, final int position) {
        dataManager.fetchDetail(getContext(), gridAdapter.getTopicId(position), new DetailLoadCallback(this, position, item));
    }

    /**
     * Acts only while attached to an activity: it disables mainView and pushes a progress dialog
     * under PROGRESS, which each ReloadCallback outcome pops, before sending the alt request.
     */
    final void runAltItemAction(final View item, final int position) {
        if (getActivity() != null && isAdded()) {
            mainView.setEnabled(false);
            final ProgressDialog fragMain = new ProgressDialog();
            getSharedSession().enqueue(fragMain).pushPending("PROGRESS");
            sendAltAction(item, position);
        }
    }

    /**
     * Same as runAltItemAction for the detail request; each DetailLoadCallback outcome pops the
     * dialog and re-enables mainView.
     */
    final void runItemAction(final View item, final int position) {
        if (getActivity() != null && isAdded()) {
            mainView.setEnabled(false);
            final ProgressDialog fragMain = new ProgressDialog();
            getSharedSession().enqueue(fragMain).pushPending("PROGRESS");
            sendAction(item, position);
        }
    }

    /**
     * When points were earned, the animation dialog shows under ANIME. After 2000 ms it is popped
     * and the detail request follows, on the main thread. With no points, the detail request runs
     * directly.
     */
    final void runAnimeAction(final View item, final int position, final int count) {
        if (getActivity() != null && isAdded()) {
            if (count > 0) {
                final PointGetAnimationDialog fragMain = PointGetAnimationDialog.newInstance();
                Handler mHandler = new Handler(Looper.getMainLooper());
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getSharedSession().popTo("ANIME");
                        runItemAction(item, position);
                    }
                }, 2000L);
                fragMain.setPoints(count);
                getSharedSession().enqueue(fragMain).pushPending("ANIME");
            } else {
                runItemAction(item, position);
            }
        }
    }

    /**
     * Resets both the saved offset and the live scroll position to the top.
     */
    public void setScrollPosition() {
        setScrollOffset(0);
        if (scrollView != null) {
            scrollView.setScrollY(0);
        }
    }

    /**
     * Ticks every 60 ms until pageCounter passes maxPages, then clamps it and forwards
     * onCardAction with action 1. Starting from 0, that is the 11th tick, about 660 ms.
     * pageCounter is never lowered, so later calls forward after a single tick.
     */
    final void pollItemStatus(final View item, final int position, final int count) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                pageCounter = pageCounter + 1;
                if (maxPages < pageCounter) {
                    pageCounter = maxPages;
                    // Forwards to the itemListener from setListeners, not to this fragment's
                    // onCardAction, with the topic id the adapter holds at position when the tick
                    // fires.
                    itemListener.onCardAction(item, position, gridAdapter.getTopicId(position), 1, count);
                } else {
                    pollItemStatus(item, position, count);
                }

            }
        }, 60);
    }

    /**
     * Pushes a progress dialog and refetches the carousel, only while attached to an activity.
     */
    private void reloadCarousel() {
        if (getActivity() != null && isAdded()) {
            final ProgressDialog fragMain = new ProgressDialog();
            getSharedSession().enqueue(fragMain).pushPending("PROGRESS");
            loadCarousel();
        }
    }

    /**
     * The delay flag becomes loadData's shadow flag, so true keeps the rest of the dialog stack
     * after success.
     */
    private void refreshWithProgress(final boolean delay) {
        if (getActivity() != null && isAdded()) {
            final ProgressDialog fragMain = new ProgressDialog();
            getSharedSession().enqueue(fragMain).pushPending("PROGRESS");
            loadData(delay);
        }
    }

    /**
     * Fetches rankings from index 0 with a final argument of 1, where loadData passes 0. Success
     * re-enables mainView and rebuilds both lists; errors offer a retry through reloadCarousel.
     */
    private void loadCarousel() {
        final String topicText = dataManager.getTopicLabel(topicId);
        int position = dataManager.findTopicIndex(topicId);
        int sortId = dataManager.indexOfFavorites(topicId);
        int sortCount = dataManager.countSorts(topicId);
        dataManager.fetchRanking(getContext(), 0, -1, topicText, position, sortId, sortCount, topicId, 1, new RouteListener() {
            @Override
            public void invalidate() {
                getSharedSession().popTo("PROGRESS");
                getSharedSession().popAll();
                progressShown = false;
                showUpdateDialog(dialog);
            }

            @Override
            public void dispatch(ApiResponse response) {
                mainView.setEnabled(true);
                getSharedSession().popTo("PROGRESS");
                getSharedSession().popAll();
                progressShown = false;
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        reloadCarousel();
                    }
                };
                showErrorDialog(dialog, response, listener, true);
            }

            @Override
            public void glow(TopicListParser result) {
                mainView.setEnabled(true);
                getSharedSession().popTo("PROGRESS");
                getSharedSession().popAll();
                // The reply replaces a list drawn from the stored topics meanwhile.
                resetList();
                renderList();
            }
        });
    }

    /**
     * Paging step: onNewItems stores the server's changed flag. If the data changed, a full reload
     * is offered that clears everything and sets needsReload. Otherwise the next page is loaded.
     */
    private void checkUpdates() {
        if (getActivity() != null && isAdded()) {
            final ProgressDialog fragMain = new ProgressDialog();
            getSharedSession().enqueue(fragMain).pushPending("PROGRESS");
            dataManager.fetchHistory(getContext(), topicId, new ScrollListener() {
                @Override
                public void invalidate() {
                    getSharedSession().popTo("PROGRESS");
                    getSharedSession().popAll();
                    progressShown = false;
                    showUpdateDialog(dialog);
                }

                @Override
                public void scrollTo(ApiResponse response) {
                    getSharedSession().popTo("PROGRESS");
                    getSharedSession().popAll();
                    progressShown = false;
                    showErrorDialog(dialog, response, null, true);
                }

                @Override
                public void onNewItems(boolean hasNewItems) {
                    // The server's answer is stored as the category flag and then read back to
                    // choose the path.
                    dataManager.getTopics().setFlagged(topicId, hasNewItems);
                    if (dataManager.getTopics().isFlagged(topicId)) {
                        getSharedSession().popTo("PROGRESS");
                        getSharedSession().popAll();
                        // A dialog that is already showing absorbs this result; the progress
                        // dialog has already been popped.
                        if (dialog != null && dialog.isShowing()) {
                        } else {
                            dialog = null;
                            dialog = new AlertDialog.Builder(getContext()).setMessage("データが更新されました。\n最新の情報を表示しなおします。").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dataManager.getTopics().setFlagged(topicId, false);
                                    // Sets the flags so that the next visibility pass renders,
                                    // then clears everything and refetches from index 0.
                                    listLoaded = false;
                                    viewReady = true;
                                    needsReload = true;
                                    clearState();
                                    refreshWithProgress(false);
                                }
                            }).show();
                        }
                    } else {
                        // No change, so the next page loads; the progress dialog pushed above is
                        // popped by loadData's callbacks.
                        loadData(false);
                    }
                }
            });
        }
    }

    /**
     * Swipe-to-refresh entry: clears the changed flag, all copies and the stored topics, then
     * refetches from index 0, and loadData's callbacks stop the spinner. viewReady false makes the
     * next onViewCreated run resetList.
     */
    public void refresh() {
        dataManager.getTopics().setFlagged(topicId, false);
        listLoaded = false;
        viewReady = false;
        needsReload = false;
        clearState();
        refreshWithProgress(false);
    }

    /**
     * Removes this category's stored topics and zeroes its scroll offset, fetch start and valid
     * count, so getStatus returns 0 and the next loadData asks for the first page and resets
     * loadedCount.
     */
    private void clearState() {
        resetList();
        setScrollOffset(0);
        setLastReadAt(0);
        setLastRead(0);
        dataManager.getTopics().categories.get(topicId).topics.clear();
    }

}
