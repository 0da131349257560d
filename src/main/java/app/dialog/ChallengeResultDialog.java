/*
 * Shows a full-screen, non-cancelable result dialog that displays one of two images, chosen by the
 * boolean passed to newInstance. For true it shows a remote image loaded from the given URL, and
 * for false the layout's NG image. The flag is read into showOkImage in onCreateView and used
 * again in onViewCreated, which runs after it. Both clickable views start disabled and are enabled
 * when the entry animation ends, and their listeners must be set through setButtonListeners before
 * the view is created.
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
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import anim.AnimationFactory;
import com.squareup.picasso.Picasso;
import jp.co.kintetsudept.app.kintetsudept.R;

public class ChallengeResultDialog extends DialogFragment {

    /**
     * Copied from the arguments in onCreateView; onViewCreated relies on that copy to decide
     * whether to load the URL.
     */
    private boolean showOkImage;

    ImageView okImageView;

    ImageView ngImageView;

    private View.OnClickListener button00Listener;

    private View.OnClickListener button02Listener;

    private ImageView button00;

    private Button button02;

    public static ChallengeResultDialog newInstance(String imageUrl, boolean isOK) {
        ChallengeResultDialog dialog = new ChallengeResultDialog();
        Bundle args = new Bundle();
        // The result travels in the arguments, so each dialog keeps its own, also when restored.
        args.putBoolean("CR_DIALOG_IS_OK", isOK);
        // The URL goes under "OTTB_DIALOG_BUTTON01", the key onViewCreated reads; when isOK is
        // false it is stored but never loaded.
        args.putString("OTTB_DIALOG_BUTTON01", imageUrl);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mile_dialog_challenge_get, container, false);
        showOkImage = getArguments().getBoolean("CR_DIALOG_IS_OK");

        // ダイアログ向けアニメーション
        final View animationDialog = view.findViewById(R.id.animation_dialog);

        button00 = (ImageView)view.findViewById(R.id.dialog_button00);
        button00.setOnClickListener(button00Listener);
        // Disabled until the entry animation ends, as is button02 below.
        button00.setEnabled(false);

        button02 = (Button)view.findViewById(R.id.dialog_button02);
        button02.setOnClickListener(button02Listener);
        button02.setEnabled(false);

        // okイメージ
        okImageView = (ImageView)view.findViewById(R.id.okimageview);
        // ngイメージ
        ngImageView = (ImageView)view.findViewById(R.id.ngImage);

        // Only the chosen image is made visible here; the other keeps whatever visibility the
        // layout gives it.
        if(showOkImage){
            // okイメージは、非同期で画像をセットするのでonViewCreatedの中でセットする
            okImageView.setVisibility(View.VISIBLE);

        }else{
            ngImageView.setVisibility(View.VISIBLE);

        }

        // Animationの設定
        Animation animation = AnimationFactory.create(getContext());
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                button00.setEnabled(true);
                button02.setEnabled(true);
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
        // When isOK is true, the OK view is already visible from onCreateView, and Picasso fills
        // it asynchronously.
        if(showOkImage){
            // okイメージのURLセット
            Picasso.with(getContext()).load(getArguments().getString("OTTB_DIALOG_BUTTON01")).into(okImageView);
        }

    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.CustomDialog);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Back key and outside touches cannot close it; dismissal is left to listener code.
        setCancelable(false);

        return dialog;
    }

    /**
     * ボタンのリスナーの設定
     * @param button00Listener ボタン00のリスナー
     * @param button02Listener ボタン02のリスナー
     */
    public void setButtonListeners(View.OnClickListener button00Listener, View.OnClickListener button02Listener) {
        this.button00Listener = button00Listener;
        this.button02Listener = button02Listener;
    }

}
