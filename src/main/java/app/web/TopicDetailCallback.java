/*
 * Receives the result of a favorites fetch for one topic on behalf of a TopicWebViewFragment, and
 * is created by that fragment's requestTopic. Each of its three outcomes first closes the
 * "PROGRESS" dialog and clears the shared session's dialog queue. It then does one of three
 * things: shows an error dialog whose listener retries, copies the like count, like state and
 * favorites into the fragment, or shows the update dialog.
 */
package app.web;

import app.card.LotteryResponse;
import app.listener.ShadowListener;
import app.coupon.model.ApiResponse;

class TopicDetailCallback implements ShadowListener {

    final TopicWebViewFragment fragment;

    final int topicId;

    TopicDetailCallback(TopicWebViewFragment topicWebViewFragment, int topicId) {
        this.fragment = topicWebViewFragment;
        this.topicId = topicId;
    }

    @Override
    public void emit(ApiResponse apiResponse) {
        this.fragment.getSharedSession().popTo("PROGRESS");
        this.fragment.getSharedSession().popAll();
        TopicRetryClickListener listener = new TopicRetryClickListener(this);
        TopicWebViewFragment topicWebViewFragment = this.fragment;
        topicWebViewFragment.showErrorDialog(topicWebViewFragment.alertDialog, apiResponse, listener, true);
    }

    @Override
    public void extend(LotteryResponse user) {
        // A negative count or flag in the response leaves the fragment's current value untouched.
        // For example, a favorite count of -1 keeps the number already shown.
        if (user.getFavoriteCount() >= 0) {
            this.fragment.setIineCount(user.getFavoriteCount());
        }
        if (user.getIsFavorite() >= 0) {
            this.fragment.setIineState(user.getIsFavorite());
        }
        this.fragment.topicLoader.setFavorites(user);
        this.fragment.getSharedSession().popTo("PROGRESS");
        this.fragment.getSharedSession().popAll();
        if (user.getErrorCode() != 2) {
            this.fragment.showIineGainEffect(user.getEarnedPoint());
        }
    }

    @Override
    public void invalidate() {
        this.fragment.getSharedSession().popTo("PROGRESS");
        this.fragment.getSharedSession().popAll();
        TopicWebViewFragment topicWebViewFragment = this.fragment;
        topicWebViewFragment.showUpdateDialog(topicWebViewFragment.alertDialog);
    }
}
