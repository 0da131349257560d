/*
 * Builds a list of tickets from the entries of the shared profile in ProfileManager and shows it
 * through a CardAdapter, or shows an empty message when the profile has no entries. The first load
 * runs once the fragment both has a view and has been made visible, in either order. The
 * autoLoaded, viewReady and resumed flags enforce this. loadStores disables the layouts, pushes a
 * progress entry on the FragmentStack that getSharedSession returns, and calls fetchProfile. Each
 * fetchProfile callback unlocks and then rebuilds the list or shows a dialog. onViewCreated must
 * run before any load, because it sets repository, mainView and cardList. setActionLayout must
 * also be called first, since every lock and unlock touches actionLayout.
 */
package app.list;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import app.callback.CouponClickListener;
import app.card.ShopList;
import app.coupon.model.ApiResponse;
import app.coupon.model.Ticket;
import app.dialog.OneTextOneButtonDialog;
import app.dialog.ProgressDialog;
import app.fragment.FragmentStack;
import app.listener.FontListener;
import app.managers.ConfigHolder;
import app.managers.ProfileManager;
import app.recycler.RecyclerTapListener;
import app.state.LoadState;
import app.web.BaseFragment;
import app.web.helpers.StoreHolder;
import jp.co.kintetsudept.app.kintetsudept.R;

/**
 * Shows the profile's cards in a two-column grid. A card action adds the store to the favorites
 * or removes it, depending on the card's favorite flag.
 */
public class StoreFragment extends BaseFragment implements View.OnClickListener,CouponClickListener {
    RelativeLayout mainView;
    RecyclerView cardList;

    private ShopList storeInfo;

    private boolean loading;
    private int visibleCount;
    private boolean pendingLoad;
    private boolean pendingPurchase,cardTouched;
    private int touchedPosition,viewMode;

    private LinearLayout emptyLayout;
    private boolean scrolling;
    private TextView emptyText;

    /**
     * Upper bound for scheduleRetry, with retryCount counting its ticks. The two stay shared
     * across calls.
     */
    private  int maxRetries = 10;
    private  int retryCount = 0;
    private int filterMode = 0;
    /**
     * Starts empty, so the adapter built in onViewCreated has a list before any fetch finishes.
     */
    private ArrayList<Ticket> cards = new ArrayList<>();
    private LoadState loadState = null;
    /**
     * autoLoaded marks the first load as done, viewReady means the view exists, and resumed means
     * the fragment was made visible.
     */
    private boolean autoLoaded = false,viewReady = false,resumed = false;

    private StoreHolder session;

    /**
     * Number of profile entries whose favorite flag is 1. It counts every entry whatever
     * filterMode is, and onCardAction reads it before a removal.
     */
    public int cardCount = 0;

    RelativeLayout actionLayout;

    ProfileManager repository;

    private boolean loaded,needsRefresh;

    boolean busy;

    CouponClickListener actionListener;

    public AlertDialog dialog;

    CardAdapter adapter;

    /**
     * Example: three entries with types 1, 0, 1 give cardCount 2. They give three tickets when
     * filterMode is 0 and two tickets otherwise. Any entry whose type is not 1 is dropped under a
     * nonzero filter.
     */
    private void loadItems(){


        cardCount = 0;

        // With no entries the grid is hidden, and cards and the adapter keep what they held
        // before.
        if(getCount() == 0){
            cardList.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            emptyText.setText(R.string.err_list_store);
        }else{
            emptyLayout.setVisibility(View.GONE);
            cardList.setVisibility(View.VISIBLE);
            // Each rebuild uses a fresh list, so the adapter that was showing keeps its own list
            // untouched.
            cards = new ArrayList<>();

            for (int i = 0;i<getCount();i++){

                if(getCardType(i) == 1){
                    cardCount++;
                }

                if(this.filterMode == 0) {
                    cards.add(new Ticket(getCardName(i), getCardDescription(i), getCardId(i),
                            getCardUrl(i), getCardImage(i), getCardType(i)));
                }else{
                    if(getCardType(i) != 1){
                        continue;
                    }

                    cards.add(new Ticket(getCardName(i), getCardDescription(i), getCardId(i),
                            getCardUrl(i), getCardImage(i), getCardType(i)));
                }
            }

            // Without an activity the previous adapter is set on the grid again.
            if(getActivity() != null){
                adapter = new CardAdapter(getActivity(), cards,this);
            }

            cardList.setAdapter(adapter);
        }

    }



    // Re-checks every 60 ms until the retry limit is passed, then reports the action
    final void scheduleRetry(final View view, final int position,final int link) {
        // One tick every 60 ms. With maxRetries 10 the action is reported on the 11th tick, about
        // 660 ms after the first call. retryCount is then held at 10, so a later call reports
        // after a single tick. When isAdded() returns false the chain ends without reporting and the
        // count stays as it is.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Once the fragment is detached the chain stops without reporting.
                if (!isAdded()) {
                    return;
                }
                retryCount++;
                if(maxRetries < retryCount) {
                    retryCount = maxRetries;
                    actionListener.onCardAction(view, position,adapter.getItemNumber(position), 1, -1);
                }else{
                    scheduleRetry(view, position, link);
                }
            }
        }, 60);
    }




    /**
     * Each outcome re-enables both layouts, clears busy and removes the progress entry first. This
     * undoes the lock taken in loadStores. An outcome that arrives after onDestroyView (the
     * activity recreated during the fetch) finds no view and does nothing.
     */
    private void requestStore() {
        // Exactly one of the three callbacks is expected per fetch.
        repository.fetchProfile(getContext(), new FontListener() {
            @Override
            public void rebind(ApiResponse response) {
                if (mainView == null) return;
                actionLayout.setEnabled(true);
                mainView.setEnabled(true);
                busy = false;
                getSharedSession().popTo("PROGRESS");
                getSharedSession().popAll();

                // Confirming the error dialog calls loadStores again, so every confirmation
                // sends a new fetch behind a new progress dialog.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        loadStores();
                    }
                };

                showErrorDialog(dialog,response,listener,true);

            }

            @Override
            public void invalidate() {
                if (mainView == null) return;
                actionLayout.setEnabled(true);
                mainView.setEnabled(true);
                busy = false;
                getSharedSession().popTo("PROGRESS");
                getSharedSession().popAll();

                showUpdateDialog(dialog);
            }

            @Override
            public void pan(ShopList info) {
                if (mainView == null) return;
                actionLayout.setEnabled(true);
                mainView.setEnabled(true);
                busy = false;
                // storeInfo is kept, but loadItems reads the entries from the repository's
                // profile, not from info.
                storeInfo = info;
                getSharedSession().popTo("PROGRESS");
                getSharedSession().popAll();
                loadItems();
            }
        });
    }


    /**
     * Shows the dialog for removing the last favorite as a "CONNECTION_ERROR" entry, and its
     * button pops the top entry of the shared stack.
     */
    private void showLastFavoriteError(){

        if(getActivity() != null && isAdded()) {
            OneTextOneButtonDialog dialog = OneTextOneButtonDialog.newInstance(getString(R.string.store_err_delll), getString(R.string.go_close));

            dialog.setButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getActivity() != null && isAdded()) {
                        getSharedSession().popTop();
                    }
                }
            });

            getSharedSession().enqueue(dialog).pushPending("CONNECTION_ERROR");
        }

    }



    private void loadStores(){


        if(getActivity() != null && isAdded()) {
            actionLayout.setEnabled(false);
            mainView.setEnabled(false);

            // A failure to push the progress entry is swallowed, so the lock and the fetch still
            // go ahead without a progress dialog.
            try {
                 getSharedSession().enqueue(new ProgressDialog()).pushPending("PROGRESS");
            }catch (Exception e){

            }


            busy = true;

            requestStore();
        }
    }



    /**
     * Same lock and progress sequence as loadStores. The server receives
     * adapter.getItemNumber(position), not the position itself. AddFavoriteCallback undoes the
     * lock.
     */
    final void addFavorite(final View view, final int position){

        if(getActivity() != null && isAdded()) {
            actionLayout.setEnabled(false);
            mainView.setEnabled(false);
            // Unlike loadStores, a failure here is not caught, so it propagates before the request
            // is sent.
            getSharedSession().enqueue(new ProgressDialog()).pushPending("PROGRESS");
            busy = true;
            repository.fetchStats(getContext(),adapter.getItemNumber(position), new AddFavoriteCallback(this,position,view));

        }


    }

    /**
     * Same lock as addFavorite, but the request goes to fetchBadges and RemoveFavoriteCallback
     * undoes the lock.
     */
    final void removeFavorite(final View view, final int position){


        if(getActivity() != null && isAdded()) {
            actionLayout.setEnabled(false);
            mainView.setEnabled(false);
            getSharedSession().enqueue(new ProgressDialog()).pushPending("PROGRESS");
            busy = true;
            repository.fetchBadges(getContext(),adapter.getItemNumber(position), new RemoveFavoriteCallback(this,position,view));

        }





    }

    //生成
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_recycle_view, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mainView = null;
        cardList = null;
    }



    /**
     * Requires repository to be set and its profile to be non-null. Otherwise the call throws.
     */
    public int getCount(){
        return repository.getProfile().getCount();
    }

    /**
     * Reads the profile's getScheduleUrl and maps null to an empty string. The other string
     * getters below do the same.
     */
    public String getCardImage(int position) {


        String str = repository.getProfile().getScheduleUrl(position);

        return str == null ? "" : str;
    }

    public int getCardType(int position){
        return repository.getProfile().getFavorite(position);
    }

    public int getCardId(int position){
        return repository.getProfile().getId(position);
    }

    /**
     * Reads the profile's getImageUrl value, which loadItems passes as the ticket's first
     * argument.
     */
    public String getCardName(int position) {

        String str = repository.getProfile().getImageUrl(position);

        return str == null ? "" : str;
    }

    /**
     * Reads the profile's getName value.
     */
    public String getCardDescription(int position) {

        String str = repository.getProfile().getName(position);

        return str == null ? "" : str;
    }


    @Override
    public void onPause() {
        super.onPause();
        try {
            // An IllegalStateException from the shared stack is ignored, so the fragment still
            // pauses. onResume does the same.
            getSharedSession().pause();
        }catch (IllegalStateException e){

        }
    }

    public String getCardUrl(int position) {
        String str = repository.getProfile().getUrl(position);

        return str == null ? "" : str;
    }


    // Stores the new value for the card and refreshes its row when it is on screen
    public void updateCard(int cardId, int value, int extra) {
        // Example: cardId 42 found at profile index 3 sets favorite 3 to value. The row is
        // refreshed only when adapter item 3 also has item number 42, which holds when list
        // indexes match profile indexes, as with filterMode 0. The loop does not stop at a match,
        // so every entry with that id is changed. extra is not read.
        if (repository.getProfile() == null) {
            return;
        }

        for (int i = 0; i < repository.getProfile().getCount(); i++) {
            if (repository.getProfile().getId(i) == cardId) {
                repository.getProfile().setFavorite(i, value);

                CardAdapter adapter = this.adapter;
                if (adapter != null && adapter.getItemCount() > i && this.adapter.getItemNumber(i) == cardId) {
                    RecyclerView cardList = this.cardList;
                    // A row off screen has no holder; its item takes the value all the same.
                    CardAdapter.CardViewHolder holder = cardList == null ? null : (CardAdapter.CardViewHolder) cardList.findViewHolderForAdapterPosition(i);

                    this.adapter.updateFavorite(i, value, holder);
                    this.adapter.notifyDataSetChanged();
                }
            }
        }
    }


    @Override
    public void onItemClick(View view, int position) {

    }

    /**
     * Resets the load gates: with viewReady false, setUserVisibleHint cannot start a fetch, so the
     * next fetch starts from onViewCreated. loadItems then rebuilds from the profile held now;
     * with zero entries cards stays null.
     */
    public void reload(){
        autoLoaded = false;
        viewReady = false;
        resumed = false;

        cards = null;
        cardCount = 0;
        loadItems();
    }

    public void setActionListener(CouponClickListener listener){
        actionListener = listener;
    }


    public void setActionLayout(RelativeLayout layout){
        actionLayout = layout;
    }



    @Override
    public void onResume() {
        super.onResume();
        try {
            getSharedSession().resume();
        }catch (IllegalStateException e){

        }
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {


        // If the view already exists, becoming visible starts the first load here. Otherwise
        // resumed is set and onViewCreated starts the load.
        if(isVisibleToUser) {


            if (viewReady && !autoLoaded) {
                loadStores();
                autoLoaded = true;
            }

            resumed = true;

        }
    }



    public void setFilterMode(int mode){
        filterMode = mode;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

         mainView = view.findViewById(R.id.mainview);


        viewReady = true;
        session = new StoreHolder();

        // Changes the activity's own container background, so the activity must have a view with
        // that id.
        getActivity().findViewById(R.id.container).setBackgroundResource(R.color.store_mode_background);

        repository = ProfileManager.getInstance();
        loading = false;

        visibleCount = 0;
        pendingLoad = false;
        pendingPurchase = false;
        cardTouched = false;
        scrolling = false;
        touchedPosition = 0;
        viewMode = 1;

        if(cardCount == 0 ) {

            cardCount = 0;
        }

        busy = false;

        emptyLayout = (LinearLayout) view.findViewById(R.id.nglayout);
        emptyText = (TextView) view.findViewById(R.id.ngtext);

        // The grid's two columns come from the GridLayoutManager set below.
        cardList = (RecyclerView) view.findViewById(R.id.GridView);


        cardList.setLayoutManager(new GridLayoutManager(getContext(), 2));

        if(getActivity() != null){
            adapter = new CardAdapter(getActivity(), cards,this);
        }

        cardList.setAdapter(adapter);


        // Taps only record cardTouched and the position; they do not open or change a card.
        cardList.addOnItemTouchListener(new RecyclerTapListener(getActivity(), new RecyclerTapListener.TapCallback() {
            @Override
            public void onTap(View view, int position) {
                cardTouched = true;
                touchedPosition = position;

            }
        }));


        SwipeRefreshLayout swipe = (SwipeRefreshLayout)view.findViewById(R.id.swipeRefreshLayout);
        // Pull-to-refresh stays off; loads come only from loadStores and reload.
        swipe.setEnabled(false);

        // This covers the case where the fragment became visible before its view was created.
        if(resumed && !autoLoaded) {
            loadStores();
            autoLoaded = true;
        }

        loaded = false;
        needsRefresh = false;

    }

    @Override
    public FragmentStack getSharedSession() {

        // The FragmentStack lives in ConfigHolder and is shared. When it is missing or empty, a
        // new one is made on this fragment's parent FragmentManager, so an empty stack is always
        // rebound to the current manager before use.
        ConfigHolder.getInstance();

        if(ConfigHolder.getConfig() == null){
            ConfigHolder.setConfig(new FragmentStack(getParentFragmentManager()));
        }

        if(ConfigHolder.getConfig().size() == 0){
            ConfigHolder.setConfig(new FragmentStack(getParentFragmentManager()));
        }

        return ConfigHolder.getConfig();
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * A flag other than 1 adds the favorite. A favorite is removed only when more than one
     * type-1 card exists; with cardCount 1 the last-favorite error is shown instead. quantity,
     * actionType and extraInt are not read.
     */
    @Override
    public void onCardAction(View view, int position, int quantity, int actionType, int extraInt) {


        // Reads the favorite flag from the adapter row, not from the profile.
        if(adapter.getFavoriteFlag(position) != 1) {
            addFavorite(view, position);
        }else {

            if(cardCount > 1) {
                removeFavorite(view, position);
            }else{
                showLastFavoriteError();
            }
        }

    }

    /**
     * Looks up the profile entry whose id equals the ticket's quantity field and opens its URL
     * with ACTION_VIEW. If several entries match, the last one wins. A missing or empty URL ends
     * without any message.
     */
    @Override
    public void onItemSelected(View view, int position) {


        String url = null;

        for(int i = 0;i < getCount();i++){
            if(getCardId(i) == cards.get(position).quantity){
                url = repository.getProfile().getUrl(i);
            }
        }

        if(url == null){
            return;
        }

        if(url.length() == 0){
            return;
        }

        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        getContext().startActivity(intent);
    }
}
