package app.web;

import android.content.DialogInterface;

class RetryClickListener implements DialogInterface.OnClickListener {

    final TopicDetailCallback callback;

    RetryClickListener(TopicDetailCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        TopicDetailCallback detailCallback = this.callback;
        detailCallback.fragment.requestTopic(detailCallback.topicId);
    }
}
