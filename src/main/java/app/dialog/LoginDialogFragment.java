/*
 * Shows a fullscreen dialog that cannot be cancelled, with three image buttons and a four-digit
 * mile count drawn from digit images. The count arrives as a string in the arguments.
 * onViewCreated splits it into digits and hides the unused leading positions. The buttons stay
 * disabled until the entrance animation from AnimationFactory ends. Listeners must be set with
 * setButtonListeners before the view is created, because onCreateView attaches them then.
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

import jp.co.kintetsudept.app.kintetsudept.R;

public class LoginDialogFragment extends DialogFragment {
    /**
     * Kept as fields so the animation listener can enable the buttons once the animation is over.
     */
    private ImageButton buttonA, buttonB, buttonC;
    /**
     * Held only in memory, not in the arguments, so a fragment the system recreates starts with
     * both listeners null.
     */
    private View.OnClickListener firstListener, secondListener;
    static public LoginDialogFragment newInstance(String miles){
        LoginDialogFragment fragment = new LoginDialogFragment();
        Bundle args = new Bundle();
        // Stored as a string and parsed with Integer.parseInt in onViewCreated, so it must be a
        // decimal integer or that method throws NumberFormatException.
        args.putString("OTTB_DIALOG_BUTTON01", miles);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Must be called before onCreateView. A later call changes these fields but not the listeners
     * already attached to the buttons.
     */
    public void setButtonListeners(View.OnClickListener firstListener, View.OnClickListener secondListener) {
        this.firstListener = firstListener;
        this.secondListener = secondListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_dialog, container, false);

        View dialogLayout = view.findViewById(R.id.animation_dialog);

        (buttonA = (ImageButton) view.findViewById(R.id.dialog_button00)).setOnClickListener(secondListener);
        // Each button stays disabled until onAnimationEnd, so taps during the entrance animation
        // are ignored. Buttons A and C share secondListener, and only B gets firstListener.
        buttonA.setEnabled(false);
        (buttonB = (ImageButton) view.findViewById(R.id.dialog_button01)).setOnClickListener(firstListener);
        buttonB.setEnabled(false);
        (buttonC = (ImageButton) view.findViewById(R.id.dialog_button02)).setOnClickListener(secondListener);
        buttonC.setEnabled(false);

        final Animation anim = AnimationFactory.create(getContext());
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                buttonA.setEnabled(true);
                buttonB.setEnabled(true);
                buttonC.setEnabled(true);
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
        ImageView num_1_text = (ImageView) view.findViewById(R.id.num_1_text);
        ImageView num_10_text = (ImageView) view.findViewById(R.id.num_10_text);
        ImageView num_100_text = (ImageView) view.findViewById(R.id.num_100_text);
        ImageView num_1000_text = (ImageView) view.findViewById(R.id.num_1000_text);
        ImageView mile_num_1 = (ImageView) view.findViewById(R.id.mile_num_1);
        ImageView mile_num_10 = (ImageView) view.findViewById(R.id.mile_num_10);
        ImageView mile_num_100 = (ImageView) view.findViewById(R.id.mile_num_100);
        ImageView mile_num_1000 = (ImageView) view.findViewById(R.id.mile_num_1000);
        // Values above 9999 are capped, so 12000 shows 9999. Values of 0 or below show a single 0.
        // The branches below split the number into decimal digits and hide every position above
        // its highest digit.
        int remaining = Integer.parseInt(this.getArguments().getString("OTTB_DIALOG_BUTTON01"));
        int digit1000, digit100, digit10, digit1;
        if (remaining > 0) {
            if (remaining > 9999) {
                digit1000 = 9;
                digit100 = 9;
                digit10 = 9;
                digit1 = 9;
            } else if (remaining > 999) {
                // In the 1000 to 9999 range, each string character maps to one digit; for example,
                // 2718 gives 2, 7, 1, 8.
                String tmpString = Integer.toString(remaining);
                digit1000 = Integer.parseInt(tmpString.substring(0,1));
                digit100 = Integer.parseInt(tmpString.substring(1,2));
                digit10 = Integer.parseInt(tmpString.substring(2,3));
                digit1 = Integer.parseInt(tmpString.substring(3,4));
            } else {
                mile_num_1000.setVisibility(View.GONE);
                // For 100 to 999, both thousands images are hidden; for example, 345 gives
                // digit100 3, digit10 4 and digit1 5.
                if (remaining > 99) {
                    num_1000_text.setVisibility(View.GONE);
                    digit1000 = 0;
                    String tmpString = Integer.toString(remaining);
                    digit100 = Integer.parseInt(tmpString.substring(0,1));
                    digit10 = Integer.parseInt(tmpString.substring(1,2));
                    digit1 = Integer.parseInt(tmpString.substring(2,3));
                } else {
                    mile_num_100.setVisibility(View.GONE);
                    digit1000 = 0;
                    digit100 = 0;
                    // For 10 to 99, all thousands and hundreds images are hidden; for example, 42
                    // gives digit10 4 and digit1 2.
                    if (remaining > 9) {
                        num_1000_text.setVisibility(View.GONE);
                        num_100_text.setVisibility(View.GONE);
                        String tmpString = Integer.toString(remaining);
                        digit10 = Integer.parseInt(tmpString.substring(0,1));
                        digit1 = Integer.parseInt(tmpString.substring(1,2));
                    } else {
                        mile_num_10.setVisibility(View.GONE);
                        num_1000_text.setVisibility(View.GONE);
                        num_100_text.setVisibility(View.GONE);
                        num_10_text.setVisibility(View.GONE);
                        digit10 = 0;
                        digit1 = remaining;
                    }
                }
            }
        } else {
            // Zero and negative counts take the same layout as a single digit and show 0.
            mile_num_1000.setVisibility(View.GONE);
            mile_num_100.setVisibility(View.GONE);
            mile_num_10.setVisibility(View.GONE);
            num_1000_text.setVisibility(View.GONE);
            num_100_text.setVisibility(View.GONE);
            num_10_text.setVisibility(View.GONE);
            digit1000 = 0;
            digit100 = 0;
            digit10 = 0;
            digit1 = 0;
        }

        // digit images are consecutive drawable ids starting at the "0" image
        num_1000_text.setImageResource(digit1000+R.drawable.login_num_0);
        num_100_text.setImageResource(digit100+R.drawable.login_num_0);
        num_10_text.setImageResource(digit10+R.drawable.login_num_0);
        num_1_text.setImageResource(digit1+R.drawable.login_num_0);

        // Hidden images still get a resource. Their digits are 0 here, so every computed id stays
        // in the 0 to 9 offset range.
        mile_num_1000.setImageResource(digit1000+R.drawable.login_mile_num_0);
        mile_num_100.setImageResource(digit100+R.drawable.login_mile_num_0);
        mile_num_10.setImageResource(digit10+R.drawable.login_mile_num_0);
        mile_num_1.setImageResource(digit1+R.drawable.login_mile_num_0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        Dialog dialog = new Dialog(getActivity(), R.style.CustomDialog);
        // A window feature has to be requested before content is set. Doing it while the dialog is
        // built meets that rule. Together with the fullscreen flag, it removes the title and
        // status bars.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Back presses and outside taps do not dismiss the dialog, so closing it is left to the
        // button listeners.
        setCancelable(false);
        return dialog;
    }
}
