/*
 * Shows a fullscreen dialog that cannot be cancelled, with five text fields and two image buttons.
 * newInstance packs the strings into the arguments, and onViewCreated copies them into the views.
 * The buttons stay disabled until the entrance animation ends. setButtonListeners must be called
 * before onCreateView, because the listeners are attached there.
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

public class TextDialogFragment extends DialogFragment {
    private ImageButton leftButton, rightButton;
    private View.OnClickListener leftListener, rightListener;

    static public TextDialogFragment newInstance(String title, String caption, String style, String message, String checkboxtext){
        TextDialogFragment fragment = new TextDialogFragment();
        Bundle args = new Bundle();

        // Keys pair by number with the views in onViewCreated: 01 is the title, 02 the caption
        // shown in published_at, 03 the style, 04 the message, and 05 the text shown in
        // dialog_button01_text.
        args.putString("OTTB_DIALOG_BUTTON01", title);
        args.putString("OTTB_DIALOG_BUTTON02", caption);
        args.putString("OTTB_DIALOG_BUTTON03", style);
        args.putString("OTTB_DIALOG_BUTTON04", message);
        args.putString("OTTB_DIALOG_BUTTON05", checkboxtext);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.one_text_one_button_title_dialog, container, false);

        View dialogLayout = view.findViewById(R.id.animation_dialog);

        (leftButton = (ImageButton) view.findViewById(R.id.dialog_button00)).setOnClickListener(leftListener);
        // Both buttons stay disabled until onAnimationEnd enables them, so taps while the dialog
        // animates in are ignored.
        leftButton.setEnabled(false);
        (rightButton = (ImageButton) view.findViewById(R.id.dialog_button01)).setOnClickListener(rightListener);
        rightButton.setEnabled(false);

        final Animation anim = AnimationFactory.create(getContext());
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                leftButton.setEnabled(true);
                rightButton.setEnabled(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        dialogLayout.startAnimation(anim);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView title = (TextView) view.findViewById(R.id.dialog_title);
        TextView caption = (TextView) view.findViewById(R.id.published_at);
        TextView style = (TextView) view.findViewById(R.id.dialog_style);
        TextView message = (TextView) view.findViewById(R.id.dialog_message);
        TextView checkboxtext = (TextView) view.findViewById(R.id.dialog_button01_text);
        // Each view gets the argument stored under its matching key; a missing string leaves the
        // field empty.
        title.setText(this.getArguments().getString("OTTB_DIALOG_BUTTON01"));
        caption.setText(this.getArguments().getString("OTTB_DIALOG_BUTTON02"));
        style.setText(this.getArguments().getString("OTTB_DIALOG_BUTTON03"));
        message.setText(this.getArguments().getString("OTTB_DIALOG_BUTTON04"));
        checkboxtext.setText(this.getArguments().getString("OTTB_DIALOG_BUTTON05"));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        Dialog dialog = new Dialog(getActivity(), R.style.CustomDialog);
        // The title feature must be requested before content is set, so the window is configured
        // while the dialog is built.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Back presses and outside taps leave the dialog open, so closing it is left to the button
        // listeners.
        setCancelable(false);
        return dialog;
    }

    /**
     * Listeners live only in fields, not in the arguments, so they are lost if the system
     * recreates the fragment. A call made after onCreateView does not reach the buttons.
     */
    public void setButtonListeners(View.OnClickListener leftListener, View.OnClickListener rightListener) {
        this.leftListener = leftListener;
        this.rightListener = rightListener;
    }
}
