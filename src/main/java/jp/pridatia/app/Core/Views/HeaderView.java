/*
 * Header bar inflated from a layout, holding the menu, reload, QR and header-icon buttons, a
 * new-bell marker and a notification badge. Each listener setter shows its button only when the
 * listener is non-null, and otherwise keeps its space with INVISIBLE. setInfoNum draws counts from
 * 1 to 99 with digit images and swaps in a separate background above 99. Dark images are chosen
 * through SlidingMenuFragment.isNightMode.
 */
package jp.pridatia.app.Core.Views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.web.SlidingMenuFragment;

import jp.co.kintetsudept.app.kintetsudept.R;

public class HeaderView extends LinearLayout {
    private ImageView menuButton;
    private ImageView reloadButton;
    private ImageView headerIconButton;
    private ImageView qrButton;
    private ImageView newBellButton;
    private LinearLayout infoNumLayout;
    private RelativeLayout infoBadgeLayout;
    private ImageView bellBackground;
    private ImageView num10;
    private ImageView num1;

    public HeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.initViews(context);
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private void initViews(Context context) {
        // Attaches the inflated layout to this view, so the findViewById calls below find its
        // children.
        LinearLayout.inflate(context, R.layout.header, this);

        this.reloadButton = this.findViewById(R.id.reload_button);
        this.menuButton = this.findViewById(R.id.menu_button);
        this.qrButton = this.findViewById(R.id.qr_button);
        this.newBellButton = this.findViewById(R.id.new_bel);
        this.headerIconButton = this.findViewById(R.id.header_icon);
        this.infoBadgeLayout = this.findViewById(R.id.invisivleBase);
        this.infoNumLayout = this.findViewById(R.id.invisivleNum);
        this.bellBackground = this.findViewById(R.id.bellback);
        this.num10 = this.findViewById(R.id.num_10);
        this.num1 = this.findViewById(R.id.num_1);
        // The badge stays hidden until setInfoNum gets a nonzero count.
        this.infoBadgeLayout.setVisibility(View.GONE);

        Drawable drawable = this.getResources().getDrawable(R.drawable.header_bell_g_circle, null);
        this.bellBackground.setBackground(drawable);

        drawable = this.getResources().getDrawable(R.drawable.header_bell_g_circle_num_0, null);
        this.num10.setBackground(drawable);
        this.num1.setBackground(drawable);


        // The bell image, dark in night mode, becomes the reload button's background.
        if(SlidingMenuFragment.isNightMode(this.getContext())){
            drawable = this.getResources().getDrawable(R.drawable.header_btn_bell_dark, null);
        }else{
            drawable = this.getResources().getDrawable(R.drawable.header_bell, null);
        }

        this.reloadButton.setBackground(drawable);

        // Replaces any id set from XML with R.id.header.
        this.setId(R.id.header);
    }

    public void setHeaderIconButtonListener(OnClickListener listener) {

        this.headerIconButton.setOnClickListener(listener);
    }

    /**
     * Example traces: 42 splits into tens 4 and ones 2, and shows the tens digit with the
     * two-digit background. 7 hides the tens digit and shows 7. 150 hides the digits and uses the
     * 99 background. 0 hides the badge.
     */
    public void setInfoNum(int num){
        int num10Counter = 0;
        int num1Counter = 0;
        if(num > 0){
            // Set visible again on each positive count, which undoes the hide from an earlier
            // count above 99.
            this.infoNumLayout.setVisibility(View.VISIBLE);
            if(num > 99){
                this.infoNumLayout.setVisibility(View.GONE);
                Drawable drawable = this.getResources().getDrawable(R.drawable.header_bell_g_circle_99, null);
                this.bellBackground.setBackground(drawable);
            }else{
                if(num > 9){
                    String numberString = Integer.toString(num);
                    num10Counter = Integer.parseInt(numberString.substring(0, 1));
                    num1Counter = Integer.parseInt(numberString.substring(1, 2));
                    this.num10.setVisibility(View.VISIBLE);

                    Drawable drawable = this.getResources().getDrawable(R.drawable.header_bell_g_circle_2digit, null);
                    this.bellBackground.setBackground(drawable);

                }else{
                    this.num10.setVisibility(View.GONE);
                    num1Counter = num;

                    Drawable drawable = this.getResources().getDrawable(R.drawable.header_bell_g_circle, null);
                    this.bellBackground.setBackground(drawable);
                }
            }
        }
        // Both counters are single digits from 0 to 9 here, so the resource offsets below stay
        // within the ten digit images; above 99 and at 0 they stay 0.
        if(num == 0){
            this.infoBadgeLayout.setVisibility(View.GONE);
        }else{
            this.infoBadgeLayout.setVisibility(View.VISIBLE);
        }
        // 数字画像は連番のリソースIDで並んでいる
        Drawable drawable10 = this.getResources().getDrawable(num10Counter + R.drawable.header_bell_g_circle_num_0, null);
        this.num10.setBackground(drawable10);
        Drawable drawable1 = this.getResources().getDrawable(num1Counter + R.drawable.header_bell_g_circle_num_0, null);
        this.num1.setBackground(drawable1);
    }

    public void setMenuButtonListener(OnClickListener listener) {

        this.menuButton.setOnClickListener(listener);
        // INVISIBLE keeps the button's space, so the rest of the header does not shift.
        this.menuButton.setVisibility(listener != null ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * An open menu shows the close image; a closed one shows the nav image, dark in night mode.
     */
    public void setMenuOpenState(boolean state) {
        Drawable drawable;
        if (state) {
            drawable = this.getResources().getDrawable(R.drawable.header_batu, null);
        } else {
            if(SlidingMenuFragment.isNightMode(this.getContext())){
                drawable = this.getResources().getDrawable(R.drawable.header_btn_nav_dark, null);
            }else{
                drawable = this.getResources().getDrawable(R.drawable.header_btn_nav, null);
            }
        }

        this.menuButton.setImageDrawable(drawable);
    }

    public void setMode(int mode){

    }

    public void setNewBellButtonVisible(boolean state){
        // INVISIBLE rather than GONE keeps the header layout in place.
        this.newBellButton.setVisibility(state ? View.VISIBLE : View.INVISIBLE);
    }

    public void setQrButtonListener(OnClickListener listener) {

        this.qrButton.setOnClickListener(listener);
        this.qrButton.setVisibility(listener != null ? View.VISIBLE : View.INVISIBLE);
    }

    public void setReloadButtonListener(OnClickListener listener) {

        this.reloadButton.setOnClickListener(listener);
        this.reloadButton.setVisibility(listener != null ? View.VISIBLE : View.INVISIBLE);
    }
}
