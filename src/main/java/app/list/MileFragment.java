/*
 * Shows the user's mile total, runs a station animation up to the step those miles reach, and then
 * leads into a lottery draw when enough points are available. onViewCreated reads the points from
 * the FavoriteManager singleton, draws the total and the miles left to the next 30-point mark as
 * digit images, and schedules frames every 60 ms until targetStep is passed. With at least 30
 * available points the draw chain follows: progress, fetchList, start dialog, animation,
 * fetchHistory, then result dialog, which can loop back to the start dialog for the next ticket.
 * Each dialog is enqueued in the shared session under a tag (PROGRESS, START, ANIME, END, MILE,
 * PUSH) and popped by that tag. onClick ignores taps while the session holds anything, while
 * navigating, or until clickable is set.
 */
package app.list;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import app.callback.ItemClickListener;
import app.card.LotteryHistoryList;
import app.card.LotteryResponse;
import app.coupon.model.ApiResponse;
import app.coupon.model.LotteryHistory;
import app.dialog.ChallengeDialog;
import app.dialog.ChallengeResultDialog;
import app.dialog.DescriptionDialog;
import app.dialog.MileAnimationDialogFragment;
import app.dialog.OneTextTwoButtonDialog;
import app.dialog.ProgressDialog;
import app.listener.RefreshListener;
import app.listener.ShapeListener;
import app.listener.TouchListener;
import app.listener.WrapListener;
import app.managers.ArticleManager;
import app.managers.FavoriteManager;
import app.managers.SettingsManager;
import app.managers.TextProvider;
import app.managers.TopicManager;
import app.managers.UrlManager;
import app.managers.CouponManager;
import app.navigation.FragmentNavigator;
import app.handler.ClickHandler;
import app.web.CouponWebFragment;
import app.web.SlidingMenuFragment;
import app.web.TopicWebViewFragment;
import app.web.WebPageFragment;
import app.web.helpers.StoreHolder;
import jp.co.kintetsudept.app.kintetsudept.R;
import jp.pridatia.app.Core.Views.HeaderView;

/**
 * Registers itself as the click listener for the footer tabs and three views of the layout, so
 * every tap passes through onClick and its guards.
 */
public class MileFragment extends SlidingMenuFragment implements OnClickListener,ItemClickListener{

    /**
     * FavoriteManager singleton, set in onViewCreated; supplies points, lottery image URLs and the
     * two draw requests.
     */
    FavoriteManager mileStore;
    /**
     * Gate checked by onClick. It is false from onViewCreated until the animation ends with fewer
     * than 30 available points, a draw request fails, or a start-dialog button is pressed.
     */
    boolean clickable = false;
    /**
     * True while a push notice may be shown. It is false only while a notice dialog is up, so
     * repeated handlePush calls cannot stack notices.
     */
    boolean pushPending = true;

    private HeaderView headerView;

    /**
     * ArticleManager singleton whose fetchArticles returns the lottery history list.
     */
    private ArticleManager lotteryService;
    /**
     * Latest history from fetchArticles; read only by showHistoryDialog, which runs right after it
     * is stored.
     */
    LotteryHistoryList lotteryResult;
    ListView historyList;
    /**
     * Holds the history AlertDialog and is handed to the shared error, update, exit and passcode
     * dialogs. Listener parameters named dialog shadow it inside callbacks.
     */
    public AlertDialog dialog;
    /**
     * Static, so it is shared by every instance; a tap on the animation sets it so the 4 s timer
     * does not start a second load.
     */
    private static boolean animeFinished;
    

    /**
     * Points at view creation; drives the digit images, targetStep, stationName and milesToNext.
     */
    private int totalMiles;
    private int milePoints;
    private int counter;
	private int mileRemainder;
	private int milesToNext;
    
    /**
     * Next animation frame to show; starts at 1 and grows by one per tick.
     */
    private int currentStep;
    /**
     * Last frame the animation shows. It comes from calcStep and gets 12 added when totalMiles is
     * a multiple of 180.
     */
    private int targetStep;
    /**
     * Lottery ticket slot, always 0 to 5; it selects the lottery image URL and the animation's
     * station index.
     */
    private int ticketIndex;
    private int pageIndex;

    /**
     * Checked for a passcode lock before opening the passcode screen, and passed to onFooterClick.
     */
    private ClickHandler passcodeManager;
    private StoreHolder headerHelper;
    private boolean loading;

    private int viewReady;
    private boolean pausedFlag;
    private boolean resumedFlag;


    /**
     * Background layer of the animation; each tick replaces its bitmap and recycles the previous
     * one.
     */
    private ImageView backgroundImage;
    private ImageView stationImage;

    /**
     * Hidden until the animation ends, or made visible at once when totalMiles is 0.
     */
    private RelativeLayout mileNumLayout;
    /**
     * Taken from the stations list at targetStep and shown in the start dialog.
     */
    private String stationName;

    /**
     * When getActivity() is null or isAdded() is false, nothing is shown or requested and clickable is unchanged.
     */
    private void startLotteryDraw() {
        if (getActivity() != null && isAdded()) {
            // The PROGRESS entry keeps the session non-empty, blocking onClick, until a fetchList
            // callback pops it.
            getSharedSession().enqueue(new ProgressDialog()).pushPending("PROGRESS");
            loading = true;
            requestCouponDraw();
        }
    }

    /**
     * Same as startLotteryDraw but sends fetchHistory; it runs once the animation dialog is tapped
     * or its 4 s timer fires.
     */
    private void startLotteryLoad() {
        if (getActivity() != null && isAdded()) {
            getSharedSession().enqueue(new ProgressDialog()).pushPending("PROGRESS");
            loading = true;
            requestLotteryDraw();
        }
    }

    private void showPushNotice() {
        if (getActivity() != null && isAdded()) {
            final SettingsManager settings = SettingsManager.getInstance();
            
            // With no note there is nothing to show; pushPending stays true so a later handlePush
            // can try again.
            if (TextUtils.isEmpty(settings.note)) {
                pushPending = true;
                return;
            }

            pushPending = false;

            // The first button is labelled OK only when both label and url are set; otherwise it
            // gets an empty label. The second button is labelled 閉じる.
            OneTextTwoButtonDialog noticeDlg = OneTextTwoButtonDialog.newInstance(
                    "PUSH通知", 
                    settings.body,
                    (!TextUtils.isEmpty(settings.label) && !TextUtils.isEmpty(settings.url)) ?
                            "OK" : "",
                            "閉じる", "");

            // The first listener also opens the target named by label and url. Both listeners pop
            // PUSH, re-arm pushPending and blank the push fields, so the same notice is not shown
            // twice.
            noticeDlg.setButtonListeners(new OnClickListener() { @Override public void onClick(View v) { getSharedSession().popTo("PUSH"); openNotificationTarget(); pushPending = true; clearPushInfo(); } },
                                         new OnClickListener() { @Override public void onClick(View v) { getSharedSession().popTo("PUSH"); pushPending = true; clearPushInfo(); } });

            getSharedSession().enqueue(noticeDlg).pushPending("PUSH");
        }
    }

    /**
     * Refreshes settings and, in every callback, empties body, label, url and note. This makes
     * showPushNotice return early until a new note arrives. invalidate also shows the update
     * dialog.
     */
    private void clearPushInfo() {
        
        final SettingsManager settings = SettingsManager.getInstance();
        
        // fetchSettings blanks the push fields at once; the three callbacks blank them again.
        settings.fetchSettings(getContext(), new RefreshListener() {
            @Override
            public void refresh(ApiResponse e) {
                settings.body = "";
                settings.label = "";
                settings.url = "";
                settings.note = "";
            }
            @Override
            public void stop() {
                settings.body = "";
                settings.label = "";
                settings.url = "";
                settings.note = "";
            }
            @Override
            public void invalidate() {
                showUpdateDialog(dialog);   
                settings.body = "";
                settings.label = "";
                settings.url = "";
                settings.note = "";
            }

        });
    }

    // Advances the station animation one frame every 60 ms until the target step is passed.
    private void cycleStationImages(final View view) {

        // The no-argument Handler binds to the calling thread's looper; onViewCreated calls this
        // on the main thread, so frames run on the UI thread.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override public void run() {

                // Stops the frame chain once the fragment is detached; getResources would throw
                // IllegalStateException without a host.
                if (!isAdded()) {
                    return;
                }
                // background
                Bitmap oldBackground = getImageBitmap(backgroundImage);
                // station
                Bitmap oldStation = getImageBitmap(stationImage);

                Bitmap bitmapB = null;
                Bitmap bitmapE = null;

                // The frame index is currentStep modulo 12, shifted by one. Step 1 shows the _00
                // images, step 11 the _10 images, and steps 0 and 12 the _11 images. currentStep
                // starts at 1 in onViewCreated.
                switch (currentStep%12) {
                    case 0:
                        bitmapB = BitmapFactory.decodeResource(getResources(),
                                R.drawable.apppoint_eki_bg_tasei_11);
                        bitmapE = BitmapFactory.decodeResource(getResources(),
                                R.drawable.apppoint_eki_layer_11);
                        break;
                    case 1:
                        bitmapB = BitmapFactory.decodeResource(getResources(),
                                R.drawable.apppoint_eki_bg_tasei_00);
                        bitmapE = BitmapFactory.decodeResource(getResources(),
                                R.drawable.apppoint_eki_layer_00);
                        break;
                    case 2:
                        bitmapB = BitmapFactory.decodeResource(getResources(),
                                R.drawable.apppoint_eki_bg_tasei_01);
                        bitmapE = BitmapFactory.decodeResource(getResources(),
                                R.drawable.apppoint_eki_layer_01);
                        break;
                    case 3:
                        bitmapB = BitmapFactory.decodeResource(getResources(),
                                R.drawable.apppoint_eki_bg_tasei_02);
                        bitmapE = BitmapFactory.decodeResource(getResources(),
                                R.drawable.apppoint_eki_layer_02);
                        break;
                    case 4:
                        bitmapB = BitmapFactory.decodeResource(getResources(),
                                R.drawable.apppoint_eki_bg_tasei_03);
                        bitmapE = BitmapFactory.decodeResource(getResources(),
                                R.drawable.apppoint_eki_layer_03);
                        break;
                    case 5:
                        bitmapB = BitmapFactory.decodeResource(getResources(),
                                R.drawable.apppoint_eki_bg_tasei_04);
                        bitmapE = BitmapFactory.decodeResource(getResources(),
                                R.drawable.apppoint_eki_layer_04);
                        break;
                    case 6:
                        bitmapB = BitmapFactory.decodeResource(getResources(),
                                R.drawable.apppoint_eki_bg_tasei_05);
                        bitmapE = BitmapFactory.decodeResource(getResources(),
                                R.drawable.apppoint_eki_layer_05);
                        break;
                    case 7:
                        bitmapB = BitmapFactory.decodeResource(getResources(),
                                R.drawable.apppoint_eki_bg_tasei_06);
                        bitmapE = BitmapFactory.decodeResource(getResources(),
                                R.drawable.apppoint_eki_layer_06);
                        break;
                    case 8:
                        bitmapB = BitmapFactory.decodeResource(getResources(),
                                R.drawable.apppoint_eki_bg_tasei_07);
                        bitmapE = BitmapFactory.decodeResource(getResources(),
                                R.drawable.apppoint_eki_layer_07);
                        break;
                    case 9:
                        bitmapB = BitmapFactory.decodeResource(getResources(),
                                R.drawable.apppoint_eki_bg_tasei_08);
                        bitmapE = BitmapFactory.decodeResource(getResources(),
                                R.drawable.apppoint_eki_layer_08);
                        break;
                    case 10:
                        bitmapB = BitmapFactory.decodeResource(getResources(),
                                R.drawable.apppoint_eki_bg_tasei_09);
                        bitmapE = BitmapFactory.decodeResource(getResources(),
                                R.drawable.apppoint_eki_layer_09);
                        break;
                    case 11:
                        bitmapB = BitmapFactory.decodeResource(getResources(),
                                R.drawable.apppoint_eki_bg_tasei_10);
                        bitmapE = BitmapFactory.decodeResource(getResources(),
                                R.drawable.apppoint_eki_layer_10);
                        break;

                }

                // A null bitmap here would only come from a step missing in the switch; every
                // value of currentStep%12 is covered.
                backgroundImage.setImageBitmap(bitmapB);
                stationImage.setImageBitmap(bitmapE);

                // Recycling comes after setImageBitmap, so neither view is left holding a recycled
                // bitmap, which would throw when drawn.
                if (oldBackground != null) {
                    oldBackground.recycle();
                }
                if (oldStation != null) {
                    oldStation.recycle();
                }
                backgroundImage.invalidate();
                currentStep++;
                // Example: 75 miles gives targetStep 5, so frames 1 to 5 are shown. currentStep
                // then becomes 6, which is greater than 5, and the chain stops.
                if(targetStep < currentStep){
                    mileNumLayout.setVisibility(View.VISIBLE);
                    bindHeader(headerView);

                    // With 30 or more available points the draw starts automatically. clickable
                    // stays false until a start-dialog button or a failed request sets it.
                    if (mileStore.getFavorites().getAvailablePoints()>=30) {
                        startLotteryDraw();
                    } else {
                        clickable = true;
                    }
                }else{
                    // Schedules the next frame; the view argument is only passed along.
                    cycleStationImages(view);
                }
            }
        }, 60);

    }

    private Bitmap getImageBitmap(ImageView imageView) {
        // The cast requires the drawable to be a BitmapDrawable; a view with no drawable yields
        // null, which callers skip when recycling.
        BitmapDrawable bpd = (BitmapDrawable) imageView.getDrawable();
        Bitmap bp = null;
        if (bpd!=null) {
            bp = bpd.getBitmap();
        }
        return bp;
    }

   
    /**
     * Opened by the history button. Its error dialog's listener calls this method again, so a
     * retry repeats the whole request with a new progress dialog.
     */
    private void loadLotteryHistory() {

        if (getActivity() == null || !isAdded()) {
            return;
        }
        getSharedSession().enqueue(new ProgressDialog()).pushPending("PROGRESS");

        loading = true;

        lotteryService.fetchArticles(getContext(), new ShapeListener() {


            @Override
            public void handle(LotteryHistoryList lotteryHistoryList) {

                // Every callback here clears loading and dismisses and resets the session before
                // showing anything else. Skipping that would leave the progress dialog in the
                // session, and onClick returns early while the session size is above zero.
                loading = false;
                lotteryResult = lotteryHistoryList;
                getSharedSession().popTo("PROGRESS");
                getSharedSession().popAll();

                showHistoryDialog();
            }

            @Override
            public void attach(ApiResponse api) {
                // Failure paths set clickable again; the success path needs no change because
                // onClick required clickable before getting here.
                clickable = true;
                loading = false;
                getSharedSession().popTo("PROGRESS");
                getSharedSession().popAll();
              
                DialogInterface.OnClickListener dlistener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        loadLotteryHistory();
                    }
                };

                showErrorDialog(dialog, api, dlistener, true);
            }

            @Override
            public void invalidate() {
                clickable = true;
                loading = false;
                getSharedSession().popTo("PROGRESS");
                getSharedSession().popAll();
                showUpdateDialog(dialog);                
            }
        });
    }

    /**
     * Sends fetchList after startLotteryDraw has queued PROGRESS. Success shows the start dialog
     * for the current ticketIndex; failure re-enables taps and its retry calls startLotteryDraw
     * again.
     */
    private void requestCouponDraw() {
        
        mileStore.fetchList(getContext(), new WrapListener() {


            @Override
            public void extract(LotteryResponse api) {
                loading = false;
                getSharedSession().popTo("PROGRESS");
                getSharedSession().popAll();
                // The response is not read; the dialog uses stationName and the image URL for
                // ticketIndex from mileStore.
                showResultDialog(stationName, mileStore.getFavorites().getLotteryImageUrl(ticketIndex));
            }

            @Override
            public void wrap(ApiResponse api) {
                clickable = true;
                loading = false;
                getSharedSession().popTo("PROGRESS");
                getSharedSession().popAll();
             
                DialogInterface.OnClickListener dlistener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startLotteryDraw();
                    }
                };

                showErrorDialog(dialog, api, dlistener, true);
            }

            @Override
            public void invalidate() {
                clickable = true;
                loading = false;
                getSharedSession().popTo("PROGRESS");
                getSharedSession().popAll();
                showUpdateDialog(dialog);
            }
        });
    }

    /**
     * Sends fetchHistory after the animation. Success shows the result image and hit flag. These
     * callbacks leave clickable alone, since a start-dialog button already set it before the
     * animation.
     */
    private void requestLotteryDraw() {
        
        mileStore.fetchHistory(getContext(), new TouchListener() {


            @Override
            public void emitEvent(LotteryResponse lotteryState) {
                loading = false;
                getSharedSession().popTo("PROGRESS");
                getSharedSession().popAll();
              
                showEndDialog(lotteryState.getResultImageUrl(), lotteryState.isHit());
            }

            @Override
            public void touch(ApiResponse api) {
                
                loading = false;
                getSharedSession().popTo("PROGRESS");
                getSharedSession().popAll();

                DialogInterface.OnClickListener dlistener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // A retry replays the animation for the same ticket, which then issues
                        // fetchHistory again.
                        showAnimation(ticketIndex);
                    }
                };

                showErrorDialog(dialog, api, dlistener, true);
            }

            @Override
            public void invalidate() {
                loading = false;
                getSharedSession().popTo("PROGRESS");
                getSharedSession().popAll();
              
                showUpdateDialog(dialog);
            }
        });
    }

   
    /**
     * Returns the animation step reached by the given points: two steps per
     * 30-point station, plus one when a station is only partly reached.
     */
    private int calcStep(int point) {
        // Each 180 points wraps the cycle: six stations of 30 points, two steps each, give 12
        // steps.
        final int ROUND_POINT = 180;
        final int STATION_SPAN = 30;
        final int BASE_STEP = 12;
        int localTargetStep = 0;
        int tmpNum = 0;

        // Reducing modulo 180 keeps tmpNum below 180, so for non-negative points the result is 0
        // to 11. Example: 200 becomes 20, giving step 0*2+1 = 1.
        if (point >= ROUND_POINT) {
            tmpNum = point%ROUND_POINT;
        } else {
            tmpNum = point;
        }
        // Examples: 60 gives 60/30 = 2, so step 4 with no remainder; 75 gives step 4 plus 1 for
        // the remainder of 15, so step 5. The %12 has no effect once tmpNum is below 180.
        localTargetStep = (tmpNum/STATION_SPAN%BASE_STEP)*2;

        // A partly reached station adds the odd step between two stations; 180 itself gives 0,
        // which onViewCreated raises by 12.
        if (tmpNum%STATION_SPAN !=0) {
            localTargetStep += 1;
        }
        return localTargetStep;
    }
   

    private void openNotificationTarget() {

        final TextProvider uxProvider = TextProvider.getInstance();
        final SettingsManager settings = SettingsManager.getInstance();

        SlidingMenuFragment fragment;
        FragmentNavigator navigator;
        String backTag;

        // settings.url serves both as the id and as the URL suffix.
        final String topic_id = settings.url;
        final String url = settings.url;
        final String label = settings.label;

        // The label selects the screen to open; unknown labels return without navigating.
        switch (label) {
            case "coupon":
                final CouponManager couponMgr = CouponManager.getInstance();
                // The coupon page is the WEB-08 base URL, then the id, then /0; the referer is
                // text 13 followed by the id.
                final String coupon_url = UrlManager.getInstance().getUrlById("WEB-08").getUrl() + settings.url + "/0";
                CouponWebFragment coupon = new CouponWebFragment();
                fragment = coupon;
                coupon.setUrlAndReferer(coupon_url, uxProvider.getText(13) + settings.url);
                // CouponManager is set to this keyword with offset and limit 0, and the same
                // values are passed to the new page.
                couponMgr.keyword = String.valueOf(topic_id);
                couponMgr.offset = 0;
                couponMgr.limit = 0;
                coupon.setPageArgs(couponMgr.keyword, String.valueOf(0), couponMgr.offset, couponMgr.limit);
                navigator = getRouter();
                backTag = "WEB_COUPON_SCREEN";
                break;
            case "topic":
                final TopicManager topicMgr = TopicManager.getInstance();
                final String topic_url = UrlManager.getInstance().getUrlById("WEB-03").getUrl() + settings.url;
                TopicWebViewFragment topic = new TopicWebViewFragment();
                fragment = topic;
                topic.setPageUrlAndReferer(topic_url, uxProvider.getText(13) + settings.url);
                // The topic id must parse as an int; Integer.parseInt throws NumberFormatException
                // otherwise.
                topicMgr.sortIndex = Integer.parseInt(topic_id);
                topicMgr.filterIndex = 0;
                topicMgr.topicIndex = 0;
                topic.setTopicState(topicMgr.sortIndex, 0, 0);
                navigator = getRouter();
                backTag = "WEB_TOPICS_SCREEN";
                break;
            case "information":
                final String info_url = UrlManager.getInstance().getUrlById("WEB-09").getUrl() + url;
                WebPageFragment info = new WebPageFragment();
                info.setInfoPage(info_url, uxProvider.getText(13) + settings.url);
                // Information and store pages are added directly and return, so they skip the
                // shared navigation step below.
                getRouter().addFragmentInternal(info, true, true, "WEB_INFO_SCREEN");
                return;
            case "store":
                StoresFragment topFragment = new StoresFragment();
                getRouter().addFragmentInternal(topFragment, true, false, "STORE_TOP_SCREEN");
                return;
            default:
                return;
        }

        // Only the coupon and topic cases reach this line, with fragment, navigator and backTag
        // set.
        navigator.addFragmentInternal(fragment, true, true, backTag);
    }

    /**
     * Footer tabs, the Q&A image, the history image and the list-tab button all send taps to
     * onClick.
     */
    private void bindClickListeners(final View view) {
        setTabClickListeners(view, this);
        
        ImageView aMile = (ImageView)view.findViewById(R.id.mileA);
        aMile.setOnClickListener(this);
        
        ImageView lotteryHistory = (ImageView)view.findViewById(R.id.lotteryHistory);
        lotteryHistory.setOnClickListener(this);

        LinearLayout moveListtab = (LinearLayout)view.findViewById(R.id.listtabButton);
        moveListtab.setOnClickListener(this);
    }

    private void showAnimation(int ticket) {
        if (getActivity() != null && isAdded()) {
            // Resets the shared flag so a tap from an earlier animation cannot suppress this one's
            // timer.
            animeFinished = false;

            final MileAnimationDialogFragment dialog = MileAnimationDialogFragment.newInstance();
            // Bound to the main looper, because the timer touches the fragment and the session.
            Handler h = new Handler(Looper.getMainLooper());
            h.postDelayed(new Runnable() {

                @Override
                public void run() {

                    if (!isAdded()) {
                        return; 
                    }

                    // The timer starts the load only if no tap did so first; either way it pops
                    // ANIME.
                    if (!animeFinished) {
                        startLotteryLoad();
                    } 

                    getSharedSession().popTo("ANIME");
                    System.gc();
                }
            }, 4000);

            dialog.setClickListener(new OnClickListener(){
                @Override
                public void onClick(View v){
                    animeFinished = true;
                    // The tap ends this animation's timer too, or it would start a draw of its own
                    // during a later animation (animeFinished is reset for each).
                    h.removeCallbacksAndMessages(null);
                    getSharedSession().popTo("ANIME");
                    startLotteryLoad();
                    System.gc();
                }
            });
            // The ticket index selects which station the animation shows.
            dialog.setStationIndex(ticket);
            getSharedSession().enqueue(dialog).pushPending("ANIME");
        }
    }

    /**
     * Start dialog for one ticket, tagged START. Both buttons re-enable taps; only the second
     * continues into the animation and then the draw.
     */
    private void showResultDialog(String stationName, String imageUrl) {
        if (getActivity() != null && isAdded()) {
            ChallengeDialog dialog = ChallengeDialog.newInstance(stationName, imageUrl);

            dialog.setButtonListeners(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    clickable = true;           
                    getSharedSession().popTo("START");
                }
            }, new OnClickListener() {

                @Override
                public void onClick(View v) {
                    clickable = true;
              
                    // The animation is enqueued before START is popped, so the session never
                    // empties in between and onClick stays blocked.
                    showAnimation(ticketIndex);
                    getSharedSession().popTo("START");
                }
            });

            getSharedSession().enqueue(dialog).pushPending("START");
        }
    }

    /**
     * Shows the Q&A text under tag MILE; its one button pops it.
     */
    private void showQaDialog() {
        if (getActivity() != null && isAdded()) {
            DescriptionDialog dialog = DescriptionDialog
                .newInstance(getResources().getString(R.string.mile_app_qa));

            dialog.setButtonListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    getSharedSession().popTo("MILE");
                }
            });

            getSharedSession().enqueue(dialog).pushPending("MILE");
        }
    }

    /**
     * Result dialog tagged END. The first button offers the next ticket while points allow; the
     * second opens the coupons screen.
     */
    private void showEndDialog(String resultImageUrl, boolean hit) {
        if (getActivity() != null && isAdded()) {
            ChallengeResultDialog dialog = ChallengeResultDialog
                .newInstance(resultImageUrl, hit);

            dialog.setButtonListeners(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    getSharedSession().popTo("END");
                    // With 30 or more points still available, the next ticket is offered. Example:
                    // ticketIndex 5 becomes 6 % 6 = 0. With fewer points the dialog only closes.
                    if (mileStore.getFavorites().getAvailablePoints()>=30) {
                        ticketIndex = ticketIndex + 1;
                        ticketIndex = ticketIndex % 6;
                        showResultDialog(stationName, mileStore.getFavorites().getLotteryImageUrl(ticketIndex));
                            
                    } 
                }
            }, new OnClickListener() {

                @Override
                public void onClick(View v) {
                    getSharedSession().popTo("END");

                    // An existing coupons screen found by the router is removed first, so the new
                    // one with tab_favorites set replaces it instead of stacking.
                    Fragment fragment = new CouponsFragment();
                    Fragment fragment2 = getRouter().findFragment(fragment);
                    if (fragment2 != null) {
                        getRouter().removeFragment(fragment2);
                    }

                    Bundle args = new Bundle();
                    args.putBoolean("tab_favorites", true);
                    fragment.setArguments(args);

                    getRouter().addFragmentInternal(fragment, true, false,"COUPONS_TOP_SCREEN");
                }
            });

            getSharedSession().enqueue(dialog).pushPending("END");
        }
    }

    private void showHistoryDialog() {
        if (getActivity() != null && isAdded()) {

            // A history dialog already on screen is kept, and no second one is built over it.
            if (dialog != null && dialog.isShowing()) {
                return;
            } 

            dialog = null;

            ArrayList<LotteryHistory> dataset = new ArrayList<LotteryHistory>();

            // lotteryResult is set by the success callback in loadLotteryHistory just before this
            // runs.
            for (int i = 0; i < lotteryResult.getCount(); i++) {
                dataset.add(new LotteryHistory(lotteryResult.getKmile(i),
                            lotteryResult.getCreatedOn(i),
                            lotteryResult.getUsedOn(i),
                            lotteryResult.getCouponTitle(i),
                            lotteryResult.isUsed(i),
                            lotteryResult.getExpireOn(i)
                            ));
            }

            // The adapter gets resource id 0 and the full list; an empty list is never shown
            // because the builder uses a message instead.
            LotteryHistoryAdapter adapter = new LotteryHistoryAdapter(getContext(), 0, dataset);

            historyList = new ListView(getContext());
            historyList.setAdapter(adapter);
            historyList.setDividerHeight(0);
            historyList.setDivider(null);

            TextView title = new TextView(getContext());
            title.setText("抽選履歴");
            title.setTextColor(getResources().getColor(R.color.contentListText));
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setGravity(Gravity.CENTER_HORIZONTAL);
            title.setPadding(5,20,5,20);
            title.setTextSize(18);

            AlertDialog.Builder builder = new AlertDialog
                .Builder(getContext(), R.style.LotteryHistoryDialog)
                .setCustomTitle(title)
                .setPositiveButton("閉じる", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

            // An empty history shows a plain message in place of the list view.
            if (dataset.size() > 0) {
                builder.setView(historyList);
            } else {
                builder.setMessage("抽選履歴がありません。");
            }
            dialog = builder.create();           
            // The window is sized to fill the screen before show.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            dialog.show();
        }
    }

    @Override
    protected void onMenuItemSelected(int request) {
        // The router handles the menu request; only a returned id of 14 needs local handling here.
        final int ID = MenuRouter.navigate(getContext(), this, request, -1);
        if (ID == 14) {

            showExitDialog(dialog);
        } 
    }

    /**
     * Fragment Overrides
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        setMenuMode(1);

        setSelectedTab(1);

        // The layout is inflated unattached; onViewCreated then looks up its views and starts the
        // display.
        return inflater.inflate(R.layout.activity_mile_view, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The shared session is paused and resumed in step with the fragment, keeping queued
        // dialogs bound to its lifecycle.
        getSharedSession().pause();
    }

    @Override
    public void onResume() {
        super.onResume();

        getSharedSession().resume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Clears any navigation flag left from an earlier visit, or onClick would return early.
        setNavigating(false);

        clickable = false;
        headerHelper = new StoreHolder();
        passcodeManager = new ClickHandler();
        // Sets the activity's container background while this screen is shown.
        getActivity().findViewById(R.id.container)
            .setBackgroundResource(R.color.store_mode_background);
        headerView=view.findViewById(R.id.header);

        mileStore = FavoriteManager.getInstance();
        lotteryService = ArticleManager.getInstance();

        counter = 0;
        totalMiles = mileStore.getFavorites().getPoints();
		milePoints = mileStore.getFavorites().getAvailablePoints();
        // For non-negative totals this is 1 to 30. Examples: 75 gives 15, and 90 gives 30 rather
        // than 0.
        milesToNext = 30 - (totalMiles % 30);
        mileRemainder= 0;
        // Computed before the 180 adjustment below, so it also serves as the 0 to 11 index into
        // stations.
        targetStep = calcStep(totalMiles);
        currentStep = 1;
        // Example: 95 lottery points gives 95/30 = 3, and 3 % 6 = 3.
        ticketIndex = (mileStore.getFavorites().getLotteryPoints()/30)%6;
        pageIndex = 0;
        animeFinished = false;

        ImageView mile10000Image = (ImageView) view.findViewById(R.id.image_mile_10000);
        ImageView mile1000Image = (ImageView) view.findViewById(R.id.image_mile_1000);
        ImageView mile100Image = (ImageView) view.findViewById(R.id.image_mile_100);
        ImageView mile10Image = (ImageView) view.findViewById(R.id.image_mile_10);
        ImageView mile1Image = (ImageView) view.findViewById(R.id.image_mile_1);

        int bigMile = 0;
        int thMile_t = 0;
        int hnMile_h= 0;
        int tnMile_t= 0;
        int onMile_o= 0;
        
        // Each branch reads digits by position from the decimal string. Unused leading digits
        // become INVISIBLE so they keep their space; totals above 99999 show 99999.
        if (totalMiles > 0) {
            if (totalMiles > 99999) {
                bigMile=9;
                thMile_t=9;
                hnMile_h=9;
                tnMile_t=9;
                onMile_o=9;
            } else if(totalMiles > 9999){
                final String bigMileString ="" + totalMiles;
                bigMile = Integer.parseInt(bigMileString.substring(0, 1));

                final String thMileString ="" + totalMiles;
                thMile_t = Integer.parseInt(thMileString.substring(1, 2));

                final String hnMileString ="" + totalMiles;
                hnMile_h= Integer.parseInt(hnMileString.substring(2, 3));

                final String tnMileString ="" + totalMiles;
                tnMile_t= Integer.parseInt(tnMileString.substring(3, 4));

                final String onMileString ="" + totalMiles;
                onMile_o= Integer.parseInt(onMileString.substring(4, 5));
            }else if(totalMiles > 999){
                
                // Example: 1234 takes this branch; the ten-thousands image is hidden and the
                // digits 1, 2, 3, 4 are shown.
                mile10000Image.setVisibility(View.INVISIBLE);

                final String thMileString ="" + totalMiles;
                thMile_t = Integer.parseInt(thMileString.substring(0, 1));

                final String hnMileString ="" + totalMiles;
                hnMile_h= Integer.parseInt(hnMileString.substring(1, 2));

                final String tnMileString ="" + totalMiles;
                tnMile_t= Integer.parseInt(tnMileString.substring(2, 3));

                final String onMileString ="" + totalMiles;
                onMile_o= Integer.parseInt(onMileString.substring(3, 4));

            }else if(totalMiles > 99){

                mile10000Image.setVisibility(View.INVISIBLE);
                mile1000Image.setVisibility(View.INVISIBLE);

                final String hnMileString ="" + totalMiles;
                hnMile_h= Integer.parseInt(hnMileString.substring(0, 1));

                final String tnMileString ="" + totalMiles;
                tnMile_t= Integer.parseInt(tnMileString.substring(1, 2));

                final String onMileString ="" + totalMiles;
                onMile_o= Integer.parseInt(onMileString.substring(2, 3));

            }else if(totalMiles > 9){
                mile10000Image.setVisibility(View.INVISIBLE);
                mile1000Image.setVisibility(View.INVISIBLE);
                mile100Image.setVisibility(View.INVISIBLE);

                final String tnMileString ="" + totalMiles;
                tnMile_t= Integer.parseInt(tnMileString.substring(0, 1));

                final String onMileString ="" + totalMiles;
                onMile_o= Integer.parseInt(onMileString.substring(1, 2));
            }else{
                mile10000Image.setVisibility(View.INVISIBLE);
                mile1000Image.setVisibility(View.INVISIBLE);
                mile100Image.setVisibility(View.INVISIBLE);
                mile10Image.setVisibility(View.INVISIBLE);

                onMile_o= totalMiles;
            }
        } else {
            // At zero the four upper digits are GONE, and the units image shows 0 from its initial
            // value.
            mile10000Image.setVisibility(View.GONE);
            mile1000Image.setVisibility(View.GONE);
            mile100Image.setVisibility(View.GONE);
            mile10Image.setVisibility(View.GONE);
        }   

        // Digit drawables are consecutive resource ids starting at the digit 0 image.
        mile10000Image.setImageResource(R.drawable.mile_total_num_0 + bigMile);
        mile1000Image.setImageResource(R.drawable.mile_total_num_0 + thMile_t);
        mile100Image.setImageResource(R.drawable.mile_total_num_0 + hnMile_h);
        mile10Image.setImageResource(R.drawable.mile_total_num_0 + tnMile_t);
        mile1Image.setImageResource(R.drawable.mile_total_num_0 + onMile_o);


        ImageView number10000Image = (ImageView) view.findViewById(R.id.num10000);
        ImageView number1000Image = (ImageView) view.findViewById(R.id.num1000);
        ImageView number100Image = (ImageView) view.findViewById(R.id.num100);
        ImageView number10Image = (ImageView) view.findViewById(R.id.num10);
        ImageView number1Image = (ImageView) view.findViewById(R.id.num1);

        int bigNum = 0;
        int thNum_t = 0;
        int hnNum_h= 0;
        int tnNum_t= 0;
        int onNum_o= 0;

        // milesToNext has at most two digits, so the three upper images are always removed.
        number10000Image.setVisibility(View.GONE);
        number1000Image.setVisibility(View.GONE);
        number100Image.setVisibility(View.GONE);

        if(milesToNext <= 0){            
            tnNum_t= 0;
            onNum_o= 0;

        }else if(String.valueOf(milesToNext).length()>1){
            final String tnNumString  = "" + milesToNext;
            tnNum_t = Integer.parseInt(tnNumString.substring(0, 1));

            final String onNumString =  "" + milesToNext;
            onNum_o = Integer.parseInt(onNumString.substring(1, 2));

        }else{
            // A one-digit count removes the tens image, and the units image shows it. Example: 7.
            number10Image.setVisibility(View.GONE);

            tnNum_t = 0;
            onNum_o = milesToNext;
        }

        number10000Image.setImageResource(R.drawable.akmile_num_blue_0 + bigNum);
        number1000Image.setImageResource(R.drawable.akmile_num_blue_0 + thNum_t);
        number100Image.setImageResource(R.drawable.akmile_num_blue_0 + hnNum_h);
        number10Image.setImageResource(R.drawable.akmile_num_blue_0 + tnNum_t);
        number1Image.setImageResource(R.drawable.akmile_num_blue_0 + onNum_o);

        mile10000Image.invalidate();
        mile1000Image.invalidate();
        mile100Image.invalidate();
        mile10Image.invalidate();
        mile1Image.invalidate();
        number10Image.invalidate();
        number1Image.invalidate();

        // Two entries per station match the two steps per station from calcStep, so index 2k and
        // 2k+1 name the same station.
        final ArrayList<String> stations = new ArrayList<String>();
        stations.add("海の駅");
        stations.add("海の駅");
        stations.add("空の駅");
        stations.add("空の駅");
        stations.add("街の駅");
        stations.add("街の駅");
        stations.add("山の駅");
        stations.add("山の駅");
        stations.add("神の駅");
        stations.add("神の駅");
        stations.add("森の駅");
        stations.add("森の駅");
        // This must run before targetStep is raised by 12, since the list has only 12 entries.
        stationName = stations.get(targetStep);

        backgroundImage = (ImageView) view.findViewById(R.id.lal);
        stationImage = (ImageView) view.findViewById(R.id.eki_obj);
        mileNumLayout = (RelativeLayout) view.findViewById(R.id.milNumLayout);
    
        // The first tick replaces and recycles this initial layer.
        stationImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.apppoint_eki_layer_00));


        // For a total of 180 or 360, targetStep 0 would end after one frame; 12 runs the full
        // cycle, ending on step 12, whose frame (12 % 12 = 0) uses the _11 images.
        if (totalMiles%180 == 0) {
            targetStep += 12;
        }

        // A zero total skips the animation and the draw. It shows the numbers and enables taps at
        // once.
        if(totalMiles != 0){
            cycleStationImages(backgroundImage);

        }else{
            mileNumLayout.setVisibility(View.VISIBLE);
            bindHeader(headerView);
            clickable = true;
        }

        viewReady = 1;
        loading = false;

        // Listeners are bound now, but taps still do nothing until clickable is set.
        bindClickListeners(view);
        pausedFlag = false;
        resumedFlag = false;
    }

    @Override
    public boolean handlePush(SettingsManager settings) {

        // Always returns false, and shows a notice only when none is already pending on screen.
        if (pushPending) showPushNotice();
        return false;
    }	

   
    @Override
    public void onItemClick(View view, int position) {
    }

    @Override
    public void onClick(View v) {
        // Any queued dialog, a navigation in progress, or a disabled state drops the tap before
        // the id checks.
        if (getSharedSession().size() > 0) {
            return;
        }            
        if (isNavigating()) {
            return;
        }

        if (!clickable) {
            return;
        }   

        // The ids are checked separately rather than with else-if; each tap matches at most one of
        // them and then falls through to onFooterClick.
        if(v.getId() == R.id.mileA){
            showQaDialog();
        }     

        if(v.getId() == R.id.lotteryHistory) {
            loadLotteryHistory();
        }



        if(v.getId() == R.id.listtabButton){             
            // Navigating is set before the lock check and cleared again when locked, so double
            // taps cannot start two transitions.
            setNavigating(true);
            if (passcodeManager.isLocked(getContext())) {
                setNavigating(false);
                showPasscodeLockedDialog(dialog);
            } else {
                // Clears the session before leaving, so no dialog is left queued for this screen.
                getSharedSession().popAll();

                Fragment fragment = new PasscodeErrorFragment2();

                Bundle args = new Bundle();
                args.putBoolean("cards", true);
               
                // An IllegalStateException from setArguments is ignored, and navigation to the passcode
                // screen still happens.
                try {
                    fragment.setArguments(args);
                } catch (IllegalStateException e) {
                }

                getRouter().addFragmentInternal(fragment, true, false, "PASSCODE_SCREEN");
            }
        }

        // Every tap that passes the guards reaches the shared footer handler, including the footer
        // tabs bound in bindClickListeners.
        super.onFooterClick(v, passcodeManager, dialog);
    }

    @Override
    public boolean handleBackPress() {
        // The parent gets the first chance to handle Back.
        if (super.handleBackPress()) {
            return true;
        }          
        // While a dialog is queued, Back is not consumed here.
        if (getSharedSession().size() > 0) {
            return false;
        }            
        try {
            // Otherwise the router returns to the mile top screen. An IllegalStateException is
            // ignored, and Back still counts as handled.
            getRouter().popToScreen("MILE_TOP_SCREEN");
        } catch (IllegalStateException e) {
        }
        return true;
    }

}
