/*
 * Shows a two-column grid of cards loaded through ListingManager, with a passcode step around card
 * access. On first view creation, startLoading disables the main layout, queues a progress dialog
 * and calls loadCards. Every loadCards callback re-enables the layout and unwinds the progress. On
 * success the callback stores the response in cardData, and populateCards then builds one
 * Announcement per card and a fresh CardsAdapter. Tapping a card opens PasscodeErrorFragment2 with
 * that card's URL. A resume that follows a pause also pushes a passcode screen, and back
 * navigation returns to PASSCODE_SCREEN.
 */
package app.list;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.callback.ItemClickListener;
import app.card.CardListResponse;
import app.coupon.model.Announcement;
import app.coupon.model.ApiResponse;
import app.dialog.ProgressDialog;
import app.handler.ClickHandler;
import app.listener.StyleListener;
import app.managers.ListingManager;
import app.managers.SettingsManager;
import app.managers.UrlManager;
import app.recycler.RecyclerTapListener;
import app.state.LoadState;
import app.web.SlidingMenuFragment;
import app.web.helpers.StoreHolder;
import jp.co.kintetsudept.app.kintetsudept.R;
import jp.pridatia.app.Core.Views.HeaderView;

public class CardsDeleteFragment extends SlidingMenuFragment implements View.OnClickListener, ItemClickListener {
    private RelativeLayout mainLayout;

    /**
     * The ListingManager singleton, fetched in onViewCreated. populateCards writes its count
     * field.
     */
    ListingManager store;
    private LoadState snackBar = null;
    private LinearLayout emptyLayout;
    private TextView emptyText;
    public AlertDialog dialog;
    private ClickHandler actionHelper;
    private RecyclerView cardList;
    private int selectedCount;
    /**
     * Lets only the first onViewCreated on this instance start a load. A recreated view reuses the
     * existing state.
     */
    private boolean initialized = false;
    private boolean refreshing;
    private boolean pendingRefresh;
    private boolean loading;
    private int clickedIndex;
    private int pageIndex;
    private boolean updateNeeded;
    private boolean itemClicked;
    private boolean requesting;
    private CardsAdapter cardAdapter;
    private StoreHolder tracker;
    /**
     * Set by onPause. onResume reads it to decide whether to push the passcode screen.
     */
    private boolean needsResumeRefresh = false;
    private boolean awaitingResult;
    /**
     * Null until the first successful layout callback. Every getCard* getter dereferences it, so
     * populateCards must only run after it is assigned.
     */
    private CardListResponse cardData;
    /**
     * Starts empty, so the adapter built in onViewCreated shows no cards until data arrives.
     */
    private ArrayList<Announcement> cards = new ArrayList<Announcement>();

    private void populateCards() {
        store.count = getCardCount();
        // With zero cards the grid is hidden and the empty message is shown. The current adapter
        // is left in place.
        if (getCardCount() == 0) {
            cardList.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            emptyText.setText(R.string.err_list_card_dell);
        } else {
            cardList.setVisibility(View.VISIBLE);
            cards = new ArrayList<Announcement>();
            for (int i = 0; i < getCardCount(); i++) {
                // Each URL is the WEB-07 base URL followed by the card's access key. A null key
                // becomes "", so the URL is just the base. The remaining arguments are the image
                // URL, the name and the card type, in that order.
                cards.add(new Announcement(UrlManager.getInstance().getUrlById("WEB-07").getUrl() + getCardId(i), getCardTitle(i), getCardSubtitle(i), getCardStatus(i)));
            }

            // When the fragment has no activity, the previous adapter is kept and set on the grid
            // again.
            if (getActivity() != null) {
                cardAdapter = new CardsAdapter(getActivity(), cards, this);
            }

            cardList.setAdapter(cardAdapter);
        }

    }


    /**
     * Each callback re-enables the layout, clears requesting and hides the progress dialog,
     * undoing startLoading().
     */
    private void loadCards() {

        // The three listener methods handle the error, invalidate and success results of this
        // request.
        store.loadByArray(getContext(), null, 0, new StyleListener() {

            // Error path. Confirming the dialog calls startLoading(), which shows progress and
            // requests again.
            @Override
            public void load(ApiResponse result) {

                mainLayout.setEnabled(true);
                requesting = false;
                // Unwinds the shared-session entries that startLoading pushed under "PROGRESS",
                // then pops everything else still queued.
                getSharedSession().popTo("PROGRESS");
                getSharedSession().popAll();
                // Retry the request when the error dialog is confirmed.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startLoading();
                    }
                };
                showErrorDialog(dialog, result, listener, true);
            }

            @Override
            public void invalidate() {
                mainLayout.setEnabled(true);

                requesting = false;
                getSharedSession().popTo("PROGRESS");
                getSharedSession().popAll();
                // An invalidate result shows the update dialog and does not retry the request.
                showUpdateDialog(dialog);

            }

            @Override
            public void layout(CardListResponse response) {
                mainLayout.setEnabled(true);
                requesting = false;
                // cardData must be assigned before populateCards reads it through the getters.
                cardData = response;
                getSharedSession().popTo("PROGRESS");
                getSharedSession().popAll();
                populateCards();

            }
        });


    }

    private void openSettings() {

        MenuFragment fragment = new MenuFragment();
        if (getRouter().hasScreen("SETTEI_TOP_SCREEN")) {
            getRouter().removeFragment(fragment);
        }
        // Adds a new MenuFragment under the SETTEI_TOP_SCREEN tag.
        getRouter().addFragmentInternal(fragment,
                true, false, "SETTEI_TOP_SCREEN");
    }


    private void setupCancelButton(View view) {
        // The footer tabs and the cancel button both report to this fragment's onClick.
        setTabClickListeners(view, this);
        Button cancel = (Button) view.findViewById(R.id.Cancelbutton);
        cancel.setOnClickListener(this);
    }

    private void startLoading() {
        // These three steps come before the request so that each callback has a disabled layout, a
        // progress entry and a true requesting flag to reverse.
        mainLayout.setEnabled(false);
        getSharedSession().enqueue(new ProgressDialog()).pushPending("PROGRESS");
        requesting = true;
        loadCards();
    }

    @Override
    protected void onMenuItemSelected(int itemId) {

        int funcId = MenuRouter.navigate(getContext(), this, itemId, -1);

        // Only function id 14 needs handling here; it shows the exit dialog. navigate has already
        // acted on every other id.
        switch (funcId) {
            case 14:
                showExitDialog(dialog);
                break;
        }
        return;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Menu mode and selected tab are set before the view is inflated.
        setMenuMode(1);
        setSelectedTab(1);
        return inflater.inflate(R.layout.activity_cards_delete_view, container, false);
    }

    public String getCardId(int position) {
        String resource = cardData.getCardAccessKey(position);
        // A null access key becomes "", so URL concatenation never produces "null".
        return resource == null ? "" : resource;
    }

    public int getCardStatus(int position) {
        // Returned as is, with no fallback; like the other getters, it requires cardData.
        return cardData.getCardType(position);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ensures the next onResume pushes the passcode screen. The shared session stays paused
        // until that happens.
        needsResumeRefresh = true;
        getSharedSession().pause();
    }

    public String getCardTitle(int position) {
        String resource = cardData.getImageUrl(position);
        return resource == null ? "" : resource;
    }


    @Override
    public void onItemClick(View view, int position) {
        Fragment fragment = new PasscodeErrorFragment2();
        Bundle args = new Bundle();
        args.putBoolean("cardsDelData", true);
        // The adapter's card URL for this position is passed as the page URL.
        args.putString("WEB_PAGE_URL", cardAdapter.getCardUrl(position));
        // setArguments throws IllegalStateException once a fragment's state is saved. A freshly
        // created fragment has no saved state, and the exception is ignored.
        try {
            fragment.setArguments(args);
        } catch (IllegalStateException ignored) {
        }
        // Pushed under the WEB_CARD_DELEATE_SCREEN tag.
        getRouter().addFragmentInternal(fragment, true, false, "WEB_CARD_DELEATE_SCREEN");
    }

    public String getCardSubtitle(int position) {
        String resource = cardData.getName(position);
        return resource == null ? "" : resource;
    }

    public int getCardCount() {
        // Throws if called before a successful load, because cardData is still null.
        return cardData.getCount();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Coming back after a pause asks for the passcode again.
        if ((needsResumeRefresh == true)) {
            Fragment fragment = new PasscodeErrorFragment2();
            Bundle args = new Bundle();
            // The resume case sends the key "cardsdell" instead of the "cardsDelData" key used for
            // card taps.
            args.putBoolean("cardsdell", true);
            try {
                fragment.setArguments(args);
            } catch (IllegalStateException ignored) {
            }
            getRouter().addFragmentInternal(fragment, true, false, "PASSCODE_RESUME_SCREEN");
            // The session is resumed only in this branch, which matches the pause done in onPause.
            getSharedSession().resume();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Clears the navigating state, because onClick ignores every click while isNavigating() is
        // true.
        setNavigating(false);

        mainLayout = (RelativeLayout) view.findViewById(R.id.mainview);
        tracker = new StoreHolder();
        actionHelper = new ClickHandler();
        store = ListingManager.getInstance();


        View container = getActivity().findViewById(R.id.container);
        container.setBackgroundResource(R.color.store_mode_background);

        bindHeader((HeaderView) view.findViewById(R.id.header));

        // Every view creation resets the request and tap state; initialized is left as it was.
        pendingRefresh = false;
        refreshing = false;
        selectedCount = 0;
        loading = false;
        itemClicked = false;
        pageIndex = 1;
        updateNeeded = false;
        clickedIndex = 0;
        requesting = false;

        cardList = view.findViewById(R.id.GridView);
        emptyLayout = (LinearLayout) view.findViewById(R.id.nglayout);
        emptyText = (TextView) view.findViewById(R.id.ngtext);

        // Two columns per row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2);

        cardList.setLayoutManager(gridLayoutManager);
        if (getActivity() != null) {
            cardAdapter = new CardsAdapter(getActivity(), cards, this);
        }
        cardList.setAdapter(cardAdapter);

        // Records the last tapped position in clickedIndex and sets itemClicked.
        RecyclerTapListener tapListener = new RecyclerTapListener(getActivity(), new RecyclerTapListener.TapCallback() {
            @Override
            public void onTap(View view, int position) {
                itemClicked = true;
                clickedIndex = position;
            }
        });

        cardList.addOnItemTouchListener(tapListener);

        // The first load is started only once per fragment instance, and the flag is set after the
        // request has begun.
        if (!initialized) {
            startLoading();
            initialized = true;
        }
        setupCancelButton(view);
        awaitingResult = false;
    }

    @Override
    public boolean handlePush(SettingsManager settings) {
        // Returning false leaves the push unhandled by this screen.
        return false;
    }

    @Override
    public boolean handleBackPress() {
        // If super does not consume the back press, the fragment pops to PASSCODE_SCREEN and
        // reports the press as handled.
        if (super.handleBackPress()) return true;
        getRouter().popToScreen("PASSCODE_SCREEN");
        return true;
    }

    @Override
    public void onClick(View v) {
        if (isNavigating()) {
            return;
        }

        // The two id checks are independent rather than else-if. The footer handler below runs
        // after them for every click, including one that has already matched.
        if (v.getId() == R.id.Cancelbutton) {
            openSettings();
        }
        if (v.getId() == R.id.listtabButton) {
            MileFragment mileFragment = new MileFragment();
            getRouter().addFragmentInternal(mileFragment,
                    true, false, "MILE_TOP_SCREEN");
        }
        super.onFooterClick(v, actionHelper, dialog);

    }
}
