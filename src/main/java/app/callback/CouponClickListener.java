/*
 * Declares callbacks only; each one returns void, so an implementer cannot report back whether it
 * handled a tap.
 */
package app.callback;

import android.view.View;

/**
 * Taps on a coupon, store or topic cell: the cell itself, its image, and its heart (like or
 * favourite). The heart reports the item's id, the action (1 done, 2 undone, ...) and its count;
 * pages pass it on to the screen that holds them.
 */
public interface CouponClickListener {
    void onItemClick(View view, int position);

    void onItemSelected(View view, int position);

    void onCardAction(View view, int position, int id, int action, int count);
}
