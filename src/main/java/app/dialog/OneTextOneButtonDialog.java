/*
 * Shows a full-screen, non-cancelable message dialog with one image button whose label is a
 * separate text view. newInstance puts the message and label into the arguments. onCreateView
 * attaches the listener and holds the button disabled until the entry animation ends, and
 * onViewCreated copies both strings into the layout's text views. The listener must be set with
 * setButtonListener before the view is created.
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
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import anim.AnimationFactory;
import jp.co.kintetsudept.app.kintetsudept.R;

public class OneTextOneButtonDialog extends DialogFragment {

    private View.OnClickListener button01Listener;

    private ImageButton button01;

    /**
     * ダイアログのインスタンスを生成する
     *
     * @param message メッセージ
     * @param button01Text ボタン1のテキスト
     */
    public static OneTextOneButtonDialog newInstance(String message, String button01Text) {
        OneTextOneButtonDialog dialog = new OneTextOneButtonDialog();
        Bundle args = new Bundle();
        args.putString("OTOB_DIALOG_MESSAGE_01", message);
        // These two keys are the ones onViewCreated reads, so renaming one side alone leaves that
        // text view blank.
        args.putString("OTOB_DIALOG_BUTTON_TEXT_01", button01Text);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.one_text_one_button_dialog, container, false);

        // ダイアログ向けアニメーション
        final View animationDialog = view.findViewById(R.id.animation_dialog);

        button01 = (ImageButton)view.findViewById(R.id.dialog_button01);
        button01.setOnClickListener(button01Listener);
        // Starts disabled; the end callback of the animation below enables it.
        button01.setEnabled(false);

        Animation animation = AnimationFactory.create(getContext());
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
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
        super.onViewCreated(view, savedInstanceState);

        // The label is drawn by dialog_button01_text rather than by the ImageButton, which shows
        // only an image.
        TextView messageTextView = (TextView)view.findViewById(R.id.dialog_message);
        TextView buttonText = (TextView)view.findViewById(R.id.dialog_button01_text);
        // テキストのセット
        messageTextView.setText(getArguments().getString("OTOB_DIALOG_MESSAGE_01"));
        buttonText.setText(getArguments().getString("OTOB_DIALOG_BUTTON_TEXT_01"));
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.CustomDialog);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Not cancelable, so the back key and outside touches leave it open.
        setCancelable(false);

        return dialog;
    }

    /**
     * ボタンのリスナーの設定
     * @param button01Listener ボタン1のリスナー
     */
    public void setButtonListener(View.OnClickListener button01Listener) {
        // Takes effect only if called before onCreateView, where it is attached to button01.
        this.button01Listener = button01Listener;
    }
}
