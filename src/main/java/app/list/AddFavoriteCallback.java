/*
 * Built for each request with the card's position and view, so every later step of that request,
 * including a retry through AddFavoriteRetryListener, works on the same card. mount handles an
 * error reply and offers a retry, index handles a success, and invalidate handles a changed-data
 * reply.
 */
package app.list;

import android.content.DialogInterface;
import android.view.View;

import app.coupon.model.ApiResponse;
import app.listener.OpacityListener;

/**
 * Handles the fetchStats result for one card. Every outcome unlocks the fragment and removes the
 * progress entry before anything else; one that arrives after the page's view is gone does nothing.
 */
class AddFavoriteCallback implements OpacityListener {

    final StoreFragment fragment;
    final int position;
    final View view;

    AddFavoriteCallback(StoreFragment fragment, int position, View view) {
        this.fragment = fragment;
        this.position = position;
        this.view = view;
    }

    @Override
    public void mount(ApiResponse result) {
        if (fragment.mainView == null) return;
        fragment.actionLayout.setEnabled(true);
        fragment.mainView.setEnabled(true);
        fragment.busy = false;
        fragment.getSharedSession().popTo("PROGRESS");
        fragment.getSharedSession().popAll();

        // Confirming the error dialog runs addFavorite again for the same view and position.
        DialogInterface.OnClickListener listener = new AddFavoriteRetryListener(this);

        fragment.showErrorDialog(fragment.dialog,result,listener,true);
    }


    @Override
    public void index(int count) {
        if (fragment.mainView == null) return;
        fragment.actionLayout.setEnabled(true);
        fragment.mainView.setEnabled(true);
        fragment.busy = false;
        fragment.getSharedSession().popTo("PROGRESS");
        fragment.getSharedSession().popAll();

        // The holder is null when the card is off screen, and toggleFavorite receives it as it is.
        CardAdapter.CardViewHolder holder =
                (CardAdapter.CardViewHolder) fragment.cardList.findViewHolderForAdapterPosition(position);

        // position is the one captured when the request began, not read again from the list.
        fragment.adapter.toggleFavorite(position, holder);

        // After the toggle, the retry loop reports this card to actionListener with actionType 1.
        fragment.scheduleRetry(view, position, -1);

    }


    @Override
    public void invalidate() {


        if (fragment.mainView == null) return;
        fragment.actionLayout.setEnabled(true);
        fragment.mainView.setEnabled(true);
        fragment.busy = false;
        fragment.getSharedSession().popTo("PROGRESS");
        fragment.getSharedSession().popAll();

        // Unlike mount, this offers no retry; the update notice uses the same dialog field.
        fragment.showUpdateDialog(fragment.dialog);

    }
}
