/*
 * Shows a full-screen, non-cancelable challenge dialog whose background image is fetched from a
 * URL and whose two image buttons ignore taps until an entry animation ends. A caller builds it
 * with newInstance, hands in click listeners with setButtonListeners, then shows it. onCreateView
 * attaches the stored listeners, starts the animation and enables the buttons when it finishes,
 * and onViewCreated then starts loading the background. The listeners are copied onto the buttons
 * only when the view is inflated, so they must be set before the dialog is shown.
 */
package app.dialog;

import android.app.Dialog;
import android.os.Bundle;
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
import com.squareup.picasso.Picasso;
import jp.co.kintetsudept.app.kintetsudept.R;

public class ChallengeDialog extends DialogFragment {

    /**
     * Held until onCreateView attaches it to button00; a listener set after that point does not
     * reach the button that was already created.
     */
    private View.OnClickListener button00Listener;

    private View.OnClickListener button01Listener;

    private ImageButton button00;

    private ImageButton button01;

    /**
     * ダイアログのインスタンスを生成する
     *
     * @param button01Text ボタン1のテキスト
     * @param challengeUrl 背景画像のURL
     */
    public static ChallengeDialog newInstance(String button01Text, String challengeUrl) {
        ChallengeDialog dialog = new ChallengeDialog();
        Bundle args = new Bundle();
        args.putString("OTTB_DIALOG_BUTTON01", button01Text);
        // The background URL is stored under the key "OTTB_DIALOG_BUTTON02", and onViewCreated
        // reads it back with that same key, so the two must stay in step.
        args.putString("OTTB_DIALOG_BUTTON02", challengeUrl);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mile_dialog_challenge, container, false);

        // ダイアログ向けアニメーション
        final View animationDialog = view.findViewById(R.id.animation_dialog);

        button00 = (ImageButton)view.findViewById(R.id.dialog_button00);

        button00.setOnClickListener(button00Listener);
        // Starts disabled so taps during the entry animation are ignored; the animation's end
        // callback below turns it back on.
        button00.setEnabled(false);

        button01 = (ImageButton)view.findViewById(R.id.dialog_button01);
        button01.setOnClickListener(button01Listener);
        button01.setEnabled(false);

        Animation animation = AnimationFactory.create(getContext());
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                button00.setEnabled(true);
                button01.setEnabled(true);
            }
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationStart(Animation animation) {}
        });
        animationDialog.startAnimation(animation);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs after onCreateView has returned the inflated view, so backImage exists here;
        // Picasso fills it asynchronously, so the dialog can appear before its background does.
        super.onViewCreated(view, savedInstanceState);

        // 背景画像
        ImageView backImageView = (ImageView)view.findViewById(R.id.backImage);

        // 背景画像の読み込み
        Picasso.with(getContext()).load(getArguments().getString("OTTB_DIALOG_BUTTON02")).into(backImageView);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.CustomDialog);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // With cancelable off, neither the back key nor a touch outside closes the dialog, so
        // dismissal is left to the button listeners or other code.
        setCancelable(false);

        return dialog;
    }

    /**
     * ボタンのリスナーの設定
     * @param button00Listener ボタン00のリスナー
     * @param button01Listener ボタン01のリスナー
     */
    public void setButtonListeners(View.OnClickListener button00Listener, View.OnClickListener button01Listener) {
        this.button00Listener = button00Listener;
        this.button01Listener = button01Listener;
    }

}
