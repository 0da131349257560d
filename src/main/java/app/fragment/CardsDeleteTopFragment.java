/*
 * onTop is kept in a field, so a value set before the dialog has a window is applied in onStart
 * once the window exists.
 */
package app.fragment;

import android.app.Dialog;
import android.view.View;

import androidx.fragment.app.DialogFragment;

/**
 * A dialog that FragmentStack tells whether it is the top of its dialog stack: it shows only while
 * it is, and hides while another dialog stands over it.
 */
public class CardsDeleteTopFragment extends DialogFragment {

    private boolean onTop = true;

    public void setOnTop(boolean onTop) {
        this.onTop = onTop;
        applyOnTop();
    }

    @Override
    public void onStart() {
        super.onStart();
        applyOnTop();
    }

    private void applyOnTop() {
        Dialog dialog = getDialog();
        // Before onStart, or when there is no window, the flag is only stored. INVISIBLE hides the
        // dialog but keeps its layout.
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().getDecorView().setVisibility(onTop ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
