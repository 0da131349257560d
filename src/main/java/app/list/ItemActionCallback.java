/*
 * Handles the result of the like request sent by sendItemLike. An error re-enables mainView, pops
 * the progress dialog and offers a retry through ConfirmClickListener. On success the favorites
 * are stored and the flow moves on to the detail request, with a points animation first unless the
 * error code is 2.
 */
package app.list;

import app.card.LotteryResponse;
import app.listener.ShadowListener;

import app.coupon.model.ApiResponse;

import android.content.DialogInterface;
import android.view.View;

class ItemActionCallback implements ShadowListener {
    final ItemListFragment2 outer;
    final View view;
    final int position;

    ItemActionCallback(ItemListFragment2 outer, View view, int position) {
        this.outer = outer;
        this.view = view;
        this.position = position;
    }

    @Override
    public void emit(ApiResponse response) {
        outer.mainView.setEnabled(true);
        outer.getSharedSession().popTo("PROGRESS");
        outer.getSharedSession().popAll();
        DialogInterface.OnClickListener listener = new ConfirmClickListener(this);
        outer.showErrorDialog(outer.dialog, response, listener, true);
    }

    @Override
    public void extend(LotteryResponse response) {
        // mainView is not re-enabled on this path; it stays disabled until the detail request's
        // callback re-enables it.
        outer.dataFetcher.setFavorites(response);
        outer.getSharedSession().popTo("PROGRESS");
        outer.getSharedSession().popAll();
        // Error code 2 goes straight to the detail request even if points were earned; any other
        // code lets runAnimeAction decide from the point count.
        if (response.getErrorCode() != 2) {
            outer.runAnimeAction(view, position, response.getEarnedPoint());
        } else {
            outer.runItemAction(view, position);
        }
    }

    @Override
    public void invalidate() {
        outer.mainView.setEnabled(true);
        outer.getSharedSession().popTo("PROGRESS");
        outer.getSharedSession().popAll();
        outer.showUpdateDialog(outer.dialog);
    }
}
