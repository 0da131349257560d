/*
 * Applies the reply to removing one card's favourite to its StoreFragment through the fragment's
 * own fields. unmount shows an error dialog that can retry. count toggles the card's favourite and
 * tells actionListener. invalidate shows an update dialog.
 */
package app.list;

import android.content.DialogInterface;
import android.view.View;

import app.coupon.model.ApiResponse;
import app.listener.WidthListener;

/**
 * Handles the fetchBadges result for one card, with the same unlock sequence as
 * AddFavoriteCallback.
 */
class RemoveFavoriteCallback implements WidthListener {

    /**
     * The screen whose input lock, busy flag and dialogs every handler changes.
     */
    final StoreFragment fragment;
    final int position;
    final View view;

    RemoveFavoriteCallback(StoreFragment fragment, int position, View view) {
        this.fragment = fragment;
        this.position = position;
        this.view = view;
    }

    @Override
    public void unmount(ApiResponse result) {
        // With no mainView the fragment's view is gone, and the handler returns before touching
        // anything.
        if (fragment.mainView == null) return;
        fragment.actionLayout.setEnabled(true);
        fragment.mainView.setEnabled(true);
        fragment.busy = false;
        fragment.getSharedSession().popTo("PROGRESS");
        fragment.getSharedSession().popAll();

        // Confirming the error dialog runs removeFavorite again for the same card.
        DialogInterface.OnClickListener listener = new RemoveFavoriteRetryListener(this);

        fragment.showErrorDialog(fragment.dialog,result,listener,true);

    }

    @Override
    public void count(int count) {

        if (fragment.mainView == null) return;
        fragment.actionLayout.setEnabled(true);
        fragment.mainView.setEnabled(true);
        fragment.busy = false;
        fragment.getSharedSession().popTo("PROGRESS");
        fragment.getSharedSession().popAll();

        // holder is null when the row is not laid out, but toggleFavorite still gets the position.
        CardAdapter.CardViewHolder holder =
                (CardAdapter.CardViewHolder) fragment.cardList.findViewHolderForAdapterPosition(position);

        fragment.adapter.toggleFavorite(position, holder);

        // Unlike the add path, the listener is told at once with actionType 0, with no retry
        // delay.
        fragment.actionListener.onCardAction(view, position,fragment.adapter.getItemNumber(position), 0, -1);


    }


    @Override
    public void invalidate() {

        if (fragment.mainView == null) return;
        fragment.actionLayout.setEnabled(true);
        fragment.mainView.setEnabled(true);
        fragment.busy = false;
        fragment.getSharedSession().popTo("PROGRESS");
        fragment.getSharedSession().popAll();

        // The update dialog offers no retry, unlike unmount.
        fragment.showUpdateDialog(fragment.dialog);
    }
}
