/*
 * Shows a row of page dots as radio buttons, one per carousel page, with the current page's dot
 * checked; the RadioGroup keeps at most one checked. setCount rebuilds the dots and picks dark or
 * light images by the night mode at that moment. setCurrentPosition maps any position onto a dot
 * by remainder.
 */
package jp.pridatia.app.Core.Views;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import jp.co.kintetsudept.app.kintetsudept.R;

public class CarouselIndicator extends RadioGroup {
    private int count;

    public boolean isDarkMode(Context context) {
        // Masks uiMode down to its night bits; an undefined mode counts as light.
        int nightMode = context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        switch (nightMode) {
            case Configuration.UI_MODE_NIGHT_YES:
                return true;
            case Configuration.UI_MODE_NIGHT_NO:
                return false;
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
                return false;
        }
        return false;
    }

    public CarouselIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setCount(int count) {
        this.count = count;

        removeAllViews();

        for(int i = 0; i < count; i++) {
            RadioButton radioButton = new RadioButton(getContext());
            // The dots are neither focusable nor clickable, so only setCurrentPosition changes
            // which one is checked.
            radioButton.setFocusable(false);
            radioButton.setClickable(false);

            //ライト＆ダーク対応
            if(isDarkMode(getContext())) {
                radioButton.setButtonDrawable(R.drawable.carousel_indicator_dark);
            } else {
                radioButton.setButtonDrawable(R.drawable.carousel_indicator);
            }
            radioButton.setScaleX(0.5f);
            radioButton.setScaleY(0.5f);
            this.addView(radioButton);
        }

        // In Java, -1 % count is -1, which the clamp below turns into 0, so the first dot starts
        // checked.
        setCurrentPosition(-1);
    }

    public void setCurrentPosition(int position) {
        // Guards the remainder below against division by zero before setCount has added any dots.
        if(this.count == 0)
            return;

        // The remainder keeps the sign of position: with 5 dots, 7 gives 2, and -3 gives -3, which
        // then becomes 0.
        int pos = position % this.count;

        if(pos >= this.count)
            pos = this.count - 1;

        if(pos < 0) {
            if(this.count > 0)
                pos = 0;
            else
                pos = -1;
        }

        if(pos >= 0 && pos < this.count) {
            RadioButton radioButton = (RadioButton)getChildAt(pos);
            radioButton.setChecked(true);
        }
    }
}
