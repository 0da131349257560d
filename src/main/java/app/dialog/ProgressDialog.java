/*
 * Shows a full-screen, non-cancelable progress indicator: it inflates the progress layout and,
 * once the view exists, runs progress_animation on its image. It takes no arguments or listeners,
 * so it stays open until other code dismisses it.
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
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import jp.co.kintetsudept.app.kintetsudept.R;

/**
 * プログレスダイアログ
 */
public class ProgressDialog extends DialogFragment {
    /**
     * ダイアログのインスタンスを生成する
     *
     * @return ProgressDialog
     */
    public static ProgressDialog newInstance() {
        return new ProgressDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.progress_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // 画像を回す
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.progress_animation);
        // Done in onViewCreated, after the layout has been inflated, so the progress image can be
        // found.
        ImageView progress = (ImageView) view.findViewById(R.id.progress);
        progress.startAnimation(animation);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.CustomDialog);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // With cancelable off, the user cannot close it with the back key or an outside tap.
        setCancelable(false);

        return dialog;
    }
}
