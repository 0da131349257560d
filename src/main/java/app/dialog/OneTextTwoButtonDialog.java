/*
 * Shows a full-screen, non-cancelable confirmation dialog with a title, a message, two image
 * buttons with separate label views and an optional tappable link text. newInstance stores all
 * five strings in the arguments. onCreateView wires the two button listeners and keeps the buttons
 * disabled until the entry animation ends. onViewCreated fills in the texts, hides button01's
 * frame when its label is empty, and shows the link only when link text is given. Every listener
 * is read while the view is being built, so setButtonListeners and setLinkListener must be called
 * before the dialog is shown.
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
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import anim.AnimationFactory;
import jp.co.kintetsudept.app.kintetsudept.R;

public class OneTextTwoButtonDialog extends DialogFragment {

    private static boolean linkEnabled = false;

    private View.OnClickListener button01Listener;

    private View.OnClickListener button02Listener;

    private View.OnClickListener linkListener;

    private ImageButton button01;

    private ImageButton button02;

    /**
     * ダイアログのインスタンスを生成する
     *
     * @param title タイトル
     * @param message メッセージ
     * @param button01Text ボタン1のテキスト
     * @param button02Text ボタン2のテキスト
     * @param link リンクテキスト
     */
    public static OneTextTwoButtonDialog newInstance(String title, String message, String button01Text, String button02Text, String link) {
        linkEnabled = false;
        OneTextTwoButtonDialog dialog = new OneTextTwoButtonDialog();
        Bundle args = new Bundle();
        args.putString("OTTB_DIALOG_TITLE", title);
        args.putString("OTTB_DIALOG_MESSAGE", message);
        args.putString("OTTB_DIALOG_BUTTON01", button01Text);
        args.putString("OTTB_DIALOG_BUTTON02", button02Text);
        // May be null or empty; either one hides the link text view.
        args.putString("OTTB_LINK_TEXT", link);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.one_text_two_button_dialog, container, false);

        final View animationDialog = view.findViewById(R.id.animation_dialog);

        button01 = (ImageButton)view.findViewById(R.id.dialog_button01);
        button01.setOnClickListener(button01Listener);
        // Disabled until the entry animation ends, as is button02.
        button01.setEnabled(false);

        button02 = (ImageButton)view.findViewById(R.id.dialog_button02);
        button02.setOnClickListener(button02Listener);
        button02.setEnabled(false);

        Animation animation = AnimationFactory.create(getContext());
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                button01.setEnabled(true);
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

        TextView titleTextView = (TextView)view.findViewById(R.id.dialog_title);
        TextView messageTextView = (TextView)view.findViewById(R.id.dialog_message);
        TextView linkTextView = (TextView)view.findViewById(R.id.link_text);
        FrameLayout button01Layout = (FrameLayout) view.findViewById(R.id.frame_button01);
        TextView button01Text = (TextView)view.findViewById(R.id.dialog_button01_text);
        TextView button02Text = (TextView)view.findViewById(R.id.dialog_button02_text);

        // Read once and reused both for the emptiness check and for the displayed text.
        String link = getArguments().getString("OTTB_LINK_TEXT");
        // テキストのセット
        titleTextView.setText(getArguments().getString("OTTB_DIALOG_TITLE"));
        messageTextView.setText(getArguments().getString("OTTB_DIALOG_MESSAGE"));
        button01Text.setText(getArguments().getString("OTTB_DIALOG_BUTTON01"));
        button02Text.setText(getArguments().getString("OTTB_DIALOG_BUTTON02"));

        // ボタン01のテキストが存在しない場合はボタン01自体を消す
        if (getArguments().getString("OTTB_DIALOG_BUTTON01").length() == 0) {
            // An empty first label such as "" removes the whole frame_button01 with GONE, so only
            // button02 is shown; button01 keeps its listener but cannot be seen.
            button01Layout.setVisibility(View.GONE);
        }

        // リンクテキストを表示しない場合
        if (link == null || link.isEmpty()) {
            // Null or "" link text hides the view entirely.
            linkTextView.setVisibility(View.GONE);
        // リンクテキストを表示する場合
        } else {
            // With link text such as "Help", the view shows "Help" and routes taps to
            // linkListener.
            linkTextView.setVisibility(View.VISIBLE);
            linkTextView.setText(link);
            // Reads linkListener at this moment, so a listener set after onViewCreated is not
            // attached.
            linkTextView.setOnClickListener(linkListener);
        }

    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.CustomDialog);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Not cancelable, so the back key and outside touches do not close it.
        setCancelable(false);

        return dialog;
    }

    /**
     * ボタンのリスナーの設定
     * @param button01Listener ボタン01のリスナー
     * @param button02Listener ボタン02のリスナー
     */
    public void setButtonListeners(View.OnClickListener button01Listener, View.OnClickListener button02Listener) {
        this.button01Listener = button01Listener;
        // Only stores the listeners; onCreateView attaches them, so this must run first.
        this.button02Listener = button02Listener;
    }

    /**
     * リンクテキストのリスナーの設定
     * @param linkListener リンクテキストのリスナー
     */
    public void setLinkListener(View.OnClickListener linkListener) {
        // Only stores it; it is used in onViewCreated, and only when the link text is non-empty.
        this.linkListener = linkListener;
    }
}
