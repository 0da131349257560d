/*
 * Handles the result of the detail request that runItemAction starts for one grid card. Every
 * outcome first re-enables mainView, which runItemAction disabled, and pops the progress dialog.
 * An error shows a dialog whose button repeats runItemAction through RetryClickListener. Success
 * marks the card's model copy as in transfer mode and stores the returned count. The third outcome
 * shows the update dialog.
 */
package app.list;

import android.content.DialogInterface;
import android.view.View;

import app.coupon.model.ApiResponse;
import app.coupon.model.CountResponse;
import app.coupon.model.Topic;
import app.listener.MarkerListener;

class DetailLoadCallback implements MarkerListener {
    final ItemListFragment2 outer;
    final int position;
    final View view;

    DetailLoadCallback(ItemListFragment2 outer, int position, View view) {
        this.outer = outer;
        this.position = position;
        this.view = view;
    }

    @Override
    public void detect(ApiResponse response) {
        outer.mainView.setEnabled(true);
        outer.getSharedSession().popTo("PROGRESS");
        outer.getSharedSession().popAll();
        DialogInterface.OnClickListener listener = new RetryClickListener(this);
        outer.showErrorDialog(outer.dialog, response, listener, true);
    }

    @Override
    public void fill(CountResponse countResponse) {
        outer.mainView.setEnabled(true);
        outer.getSharedSession().popTo("PROGRESS");
        outer.getSharedSession().popAll();
        // The items copy is patched only when the position is in range. The holder is then
        // refreshed, and polling ends in onCardAction with the returned count.
        if (outer.items != null && outer.items.size() > position) {
            Topic topic = outer.items.get(position);
            if (topic != null) {
                topic.setTransferMode(true);
                topic.setPriceCap(countResponse.count);
            }
        }
        if (outer.gridView != null && outer.gridAdapter != null) {
            // The holder is null when the card is not laid out, and toggleLike receives it either
            // way; the items copy above already holds the new count.
            final TopicsSellAdapter.TopicViewHolder viewHolder = (TopicsSellAdapter.TopicViewHolder) outer.gridView.findViewHolderForAdapterPosition(position);
            outer.gridAdapter.toggleLike(position, countResponse.count, viewHolder);
        }
        // Reporting is deferred: pollItemStatus ticks before it forwards action 1 with this count
        // to the outer listener.
        outer.pollItemStatus(view, position, countResponse.count);
    }

    @Override
    public void invalidate() {
        outer.mainView.setEnabled(true);
        outer.getSharedSession().popTo("PROGRESS");
        outer.getSharedSession().popAll();
        outer.showUpdateDialog(outer.dialog);
    }
}
