package app.dialog;

import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import anim.AnimationFactory;
import jp.co.kintetsudept.app.kintetsudept.R;

public class PointGetAnimationDialog extends DialogFragment {
    private int animationFrameCount;

    private int currentFrame;

    private ImageView animeImageView;

    private View animationTarget;

    private ImageView num100ImageView;

    private ImageView num10ImageView;

    private ImageView num1ImageView;

    /** 数字を格納するレイアウト */
    private LinearLayout numLayout;

    /**
     * アニメーションの次のフレームに進む
     * @param animation アニメーション
     * @param view 対象となるView
     */
    private void scheduleFrameUpdate(final AnimationDrawable animation, final View view) {
        // The Handler binds to the calling thread's looper, so call this on the main thread. Each
        // run reposts itself after 1 ms until the drawable reports its last frame or the dialog is
        // removed.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Only frames 0 to 4 change the image: frame n shows base + n, so frame 3 uses
                // point_get_waku_03. These five ids must stay consecutive.
                if (currentFrame == 0 || currentFrame == 1 || currentFrame == 2
                        || currentFrame == 3 || currentFrame == 4) {
                    animeImageView.setImageResource(currentFrame + R.drawable.point_get_waku_00);
                }
                animeImageView.invalidate();
                currentFrame++;
                // currentFrame is clamped at animationFrameCount, which is 10 from onViewCreated,
                // and reaching it reveals the digits. Each later run goes to 11, is clamped back
                // to 10 and shows the layout again.
                if (animationFrameCount <= currentFrame) {
                    currentFrame = animationFrameCount;
                    numLayout.setVisibility(View.VISIBLE);
                }
                // 最終フレームでない場合
                if (isAdded() && animation.getCurrent() != animation.getFrame(animation.getNumberOfFrames() - 1)) {
                    // さらに次のフレームに進む
                    scheduleFrameUpdate(animation, view);
                }
            }
        }, 1);
    }

    /**
     * インスタンスの取得
     * @return ダイアログ
     */
    public static PointGetAnimationDialog newInstance() {
        PointGetAnimationDialog dialog = new PointGetAnimationDialog();
        Bundle args = new Bundle();
        // The points count travels in the arguments, 0 until setPoints; call setPoints before the
        // view is created.
        args.putInt("POINT_GET_POINTS", 0);
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * アニメーションの開始
     * @param anime_view 背景アニメーションを設定するView
     */
    void startPointAnimation(View anime_view) {
        // The frame 0 image is set before the drawable starts, so the first scheduled run begins
        // from it.
        animeImageView.setImageResource(R.drawable.point_get_waku_00);
        anime_view.setBackgroundResource(R.drawable.anime_mile_point_get);
        AnimationDrawable animation = (AnimationDrawable) anime_view.getBackground();
        animation.start();
        scheduleFrameUpdate(animation, anime_view);
    }

    // ポイント数
    private int points;

    /**
     * ポイント数のセット
     * @param points ポイント数
     */
    public void setPoints(int points){
        // Kept in the arguments and read only in onCreateView. Values above 999 display as 999, and
        // zero or negative values display as 0.
        getArguments().putInt("POINT_GET_POINTS", points);
    }

    /**
     * onCreateViewイベント
     * @param inflater LayoutInflater
     * @param container ViewGroup
     * @param savedInstanceState Bundle
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater,final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mile_dialog_point_get_anim, container, false);
        points = getArguments().getInt("POINT_GET_POINTS");

        // ダイアログ向けアニメーション
        final View animationDialog = view.findViewById(R.id.animation_dialog);

        animeImageView = (ImageView) view.findViewById(R.id.AnimeImageView);

        // Animationの設定
        animeImageView.setEnabled(false);

        // 数字部分のリソース設定
        // 数値を格納したレイアウトを保持
        numLayout = (LinearLayout)view.findViewById(R.id.numLayout);
        num100ImageView = (ImageView)view.findViewById(R.id.num100);
        num10ImageView = (ImageView)view.findViewById(R.id.num10);
        num1ImageView = (ImageView)view.findViewById(R.id.num1);

        //3桁分(999)の変数を用意
        int first_num = 0;
        int second_num = 0;
        int third_num = 0;

        // Digit split: 372 gives 3, 7, 2; 47 hides the hundreds and gives 4, 7; 5 hides the
        // hundreds and tens; 1234 becomes 9, 9, 9.
        if (points > 0){
            if (points > 999){
                //3桁分(999)をセット
                first_num = 9;
                second_num = 9;
                third_num = 9;
            } else if (points > 99) {
                //3桁分(999)の変数を用意
                String check_str = Integer.toString(points);

                first_num = Integer.parseInt(check_str.substring(0,1));
                second_num = Integer.parseInt(check_str.substring(1,2));
                third_num = Integer.parseInt(check_str.substring(2,3));

            } else if (points > 9) {
                // 百の位を消す
                num100ImageView.setVisibility(View.GONE);
                String check_str = Integer.toString(points);
                second_num = Integer.parseInt(check_str.substring(0,1));
                third_num = Integer.parseInt(check_str.substring(1,2));

            } else {
                // 一の位のみセットする
                //消す位置を決める。
                num100ImageView.setVisibility(View.GONE);
                num10ImageView.setVisibility(View.GONE);
                third_num = points;
            }

        } else {
            // Zero and negative counts show only the ones digit, which stays 0.
            num100ImageView.setVisibility(View.GONE);
            num10ImageView.setVisibility(View.GONE);
        }
        // 計算した桁数に合わせた数字をセットする。
        num100ImageView.setImageResource(first_num + R.drawable.point_get_num_0);
        num10ImageView.setImageResource(second_num + R.drawable.point_get_num_0);
        num1ImageView.setImageResource(third_num + R.drawable.point_get_num_0);

        // Animationの設定
        Animation animation = AnimationFactory.create(getContext());
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                animeImageView.setEnabled(true);
            }
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationStart(Animation animation) {}
        });
        animationDialog.startAnimation(animation);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reset on every view creation so a recreated dialog restarts the frame sequence from 0.
        animationFrameCount = 10;
        currentFrame = 0;
        //　アニメ開始
        animationTarget = animeImageView;
        startPointAnimation(animationTarget);
    }

    /**
     * onCreateDialogイベント
     * @param savedInstanceState Bundle
     * @return Dialog
     */
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.CustomDialog);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setCancelable(false);
        return dialog;
    }
}
