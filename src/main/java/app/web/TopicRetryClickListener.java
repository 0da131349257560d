/*
 * On a click of any dialog button, asks the fragment held by the given TopicDetailCallback to
 * request that callback's topicId again; the button that was clicked is ignored.
 */
package app.web;

import android.content.DialogInterface;

class TopicRetryClickListener implements DialogInterface.OnClickListener {

    final TopicDetailCallback callback;

    TopicRetryClickListener(TopicDetailCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        TopicDetailCallback detailCallback = this.callback;
        detailCallback.fragment.requestTopic(detailCallback.topicId);
    }
}
