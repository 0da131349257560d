/*
 * Handles the result of the alt request that runAltItemAction starts for one grid card. Every
 * outcome re-enables mainView and pops the progress dialog. An error offers a retry through
 * ReloadClickListener. Success clears transfer mode on the items copy, stores the returned count,
 * refreshes the card and reports action 2 to the outer listener at once, without the polling the
 * detail path uses.
 */
package app.list;

import android.content.DialogInterface;
import android.view.View;

import app.coupon.model.ApiResponse;
import app.coupon.model.CountResponse;
import app.coupon.model.Topic;
import app.listener.LineListener;

class ReloadCallback implements LineListener {
    final ItemListFragment2 outer;
    final int position;
    final View view;

    ReloadCallback(ItemListFragment2 outer, int position, View view) {
        this.outer = outer;
        this.position = position;
        this.view = view;
    }

    @Override
    public void validate(ApiResponse response) {
        outer.mainView.setEnabled(true);
        outer.getSharedSession().popTo("PROGRESS");
        outer.getSharedSession().popAll();
        DialogInterface.OnClickListener listener = new ReloadClickListener(this);
        outer.showErrorDialog(outer.dialog, response, listener, true);
    }

    @Override
    public void flush(CountResponse countResponse) {
        outer.mainView.setEnabled(true);
        outer.getSharedSession().popTo("PROGRESS");
        outer.getSharedSession().popAll();
        if (outer.items != null && outer.items.size() > position) {
            Topic topic = outer.items.get(position);
            if (topic != null) {
                topic.setTransferMode(false);
                topic.setPriceCap(countResponse.count);
            }
        }
        if (outer.gridView != null && outer.gridAdapter != null) {
            final TopicsSellAdapter.TopicViewHolder viewHolder = (TopicsSellAdapter.TopicViewHolder) outer.gridView.findViewHolderForAdapterPosition(position);
            outer.gridAdapter.toggleLike(position, countResponse.count, viewHolder);
            // The report is sent only when both the grid and its adapter still exist, using the
            // topic id the adapter holds at position.
            outer.itemListener.onCardAction(view, position, outer.gridAdapter.getTopicId(position), 2, countResponse.count);
        }
        // In the topicIndex + 1 == topicId mode, for example index 2 with id 3, the grid copy is
        // dropped, so the next renderList rebuilds it from the stored topics starting at index 0.
        if (outer.topicIndex + 1 == outer.topicId) {
            outer.resetList();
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
