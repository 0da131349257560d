/*
 * Shows a fullscreen dialog that cannot be cancelled, with one image button that plays a looping
 * frame animation for a station chosen by index. onCreateView inflates the layout and keeps the
 * button disabled until the entrance animation ends. onViewCreated reads the index from the
 * arguments, loads EventInfo, and builds either the built-in station frames or event frames
 * decoded from files. onStart then starts whichever drawable was built, after a short delay.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import anim.AnimationFactory;
import app.coupon.model.EventInfo;

import java.util.Date;

import jp.co.kintetsudept.app.kintetsudept.R;

public class MileAnimationDialogFragment extends DialogFragment {
    /**
     * Read from the arguments in onViewCreated: 0 from newInstance, or what setStationIndex put
     * there, so each instance keeps its own, also when restored.
     */
    private int stationIndex;

    /**
     * Set by whichever build method runs, then read by the runnable that onStart posts.
     */
    private AnimationDrawable animation = null;
    private ImageButton animatedButton;
    private View.OnClickListener clickListener;

    private EventInfo eventInfo;
    private int maxMiles, mileOffset;

    /**
     * Starts at station 0. setStationIndex later writes into the same arguments bundle created
     * here.
     */
    static public MileAnimationDialogFragment newInstance(){
        MileAnimationDialogFragment fragment = new MileAnimationDialogFragment();
        Bundle args = new Bundle();
        args.putInt("MILE_ANIM_STATION", 0);
        fragment.setArguments(args);
        return fragment;
    }

    public void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    /**
     * Indices 0 to 5 each get two drawables, each shown for 500 ms; any other index leaves the
     * drawable with no frames. It uses animatedButton, so it can only run after onCreateView.
     */
    void buildStationAnimation() {
        final AnimationDrawable anim = new AnimationDrawable();
        switch(stationIndex) {
            case 0:
                anim.addFrame(getResources().getDrawable(R.drawable.station_01_00), 500);
                anim.addFrame(getResources().getDrawable(R.drawable.station_01_01), 500);
                break;
            case 1:
                anim.addFrame(getResources().getDrawable(R.drawable.station_02_00), 500);
                anim.addFrame(getResources().getDrawable(R.drawable.station_02_01), 500);
                break;
            case 2:
                anim.addFrame(getResources().getDrawable(R.drawable.station_03_00), 500);
                anim.addFrame(getResources().getDrawable(R.drawable.station_03_01), 500);
                break;
            case 3:
                anim.addFrame(getResources().getDrawable(R.drawable.station_04_00), 500);
                anim.addFrame(getResources().getDrawable(R.drawable.station_04_01), 500);
                break;
            case 4:
                anim.addFrame(getResources().getDrawable(R.drawable.station_05_00), 500);
                anim.addFrame(getResources().getDrawable(R.drawable.station_05_01), 500);
                break;
            case 5:
                anim.addFrame(getResources().getDrawable(R.drawable.station_06_00), 500);
                anim.addFrame(getResources().getDrawable(R.drawable.station_06_01), 500);
                break;
        }
        
        animatedButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        animatedButton.setImageDrawable(anim);
        animation = anim;
    }

    /**
     * Each file name listed for the station is decoded from the event folder under the directory
     * returned by getDir("files"). Each frame is shown for 500 ms, and the sequence loops.
     */
    void buildEventAnimation() {
        final AnimationDrawable anim = new AnimationDrawable();

        for (String frame : eventInfo.getStationFiles(stationIndex)) {
            Bitmap bmp = BitmapFactory.decodeFile(getContext().getDir("files", Context.MODE_PRIVATE).getAbsolutePath() + "/event/" + frame);
            anim.addFrame(new BitmapDrawable(getResources(), bmp), 500);
        }
        anim.setOneShot(false);

        animatedButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        animatedButton.setImageDrawable(anim);
        animation = anim;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mile_dialog_anim, container, false);

        View dialogLayout = view.findViewById(R.id.animation_dialog);

        (animatedButton = (ImageButton) view.findViewById(R.id.AnimeImageView)).setOnClickListener(clickListener);
        // The click listener must already be set when this runs, because a later setClickListener
        // call does not reach the button. The button stays disabled until the entrance animation
        // ends.
        animatedButton.setEnabled(false);

        Animation anim = AnimationFactory.create(getContext());
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                animatedButton.setEnabled(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        dialogLayout.startAnimation(anim);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Null only if onViewCreated did not build a drawable. The start waits 100 ms on the
        // main thread.
        if (animation != null) {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animation.start();
                }
            }, 100);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        maxMiles = 47;
        mileOffset =0;
        stationIndex = getArguments().getInt("MILE_ANIM_STATION");

        // 表示するアニメーションを決める
        eventInfo = new EventInfo();
        eventInfo.loadPrefs(getContext());
        // Event frames are used only when EventInfo has a file list for this index and reports
        // being active now. Otherwise the built-in frames are used.
        if (eventInfo.getStationFiles(stationIndex) == null || !eventInfo.isActiveAt(new Date())) {
            buildStationAnimation();
        }
        else {
            buildEventAnimation();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        Dialog dialog = new Dialog(getActivity(), R.style.CustomDialog);
        // The no-title feature must be requested before content is set, so the window is
        // configured here, while the dialog is built.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setCancelable(false);
        return dialog;
    }

    /**
     * Writes only the argument, not the field. onViewCreated picks up the value the next time it
     * runs, so calling this after the view exists does not change the animation already built.
     */
    public void setStationIndex(int stationIndex) {
        getArguments().putInt("MILE_ANIM_STATION", stationIndex);
    }
}
