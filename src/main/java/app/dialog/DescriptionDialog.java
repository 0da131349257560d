/*
 * Shows a full-screen, non-cancelable description dialog built from a fixed layout with one image
 * button, which stays disabled until the entry animation ends. The caller registers the button's
 * listener with setButtonListener before the dialog is shown, because onCreateView copies it onto
 * the button only once.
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

import androidx.fragment.app.DialogFragment;

import anim.AnimationFactory;
import jp.co.kintetsudept.app.kintetsudept.R;

public class DescriptionDialog extends DialogFragment {

    /**
     * Null until setButtonListener is called; whatever value it holds when onCreateView runs is
     * what the button keeps.
     */
    private View.OnClickListener buttonListener;
    private ImageButton okButton;
    /**
     * ダイアログのインスタンスを生成する
     *
     * @param button01Text ボタンのテキスト
     */
    public static DescriptionDialog newInstance(String button01Text) {
        DescriptionDialog dialog = new DescriptionDialog();
        Bundle args = new Bundle();
        args.putString("OTTB_DIALOG_BUTTON01", button01Text);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mile_dialog_description, container, false);

        // ダイアログ向けアニメーション
        final View animationDialog = view.findViewById(R.id.animation_dialog);

        okButton = (ImageButton)view.findViewById(R.id.dialog_button00);
        okButton.setOnClickListener(buttonListener);
        // Disabled so taps during the entry animation are ignored; the end callback enables it.
        okButton.setEnabled(false);

        // Animationの設定
        Animation animation = AnimationFactory.create(getContext());
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                okButton.setEnabled(true);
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
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.CustomDialog);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Without cancelable, the back key and outside taps do nothing, so closing it is left to
        // the button's listener or other code.
        setCancelable(false);

        return dialog;
    }

    /**
     * ボタンのクリックリスナーをセットする
     * @param listener OnClickListener
     */
    public void setButtonListener(View.OnClickListener listener) {
        // Only stores the listener; it must be called before the view is created to take effect.
        buttonListener = listener;
    }
}
