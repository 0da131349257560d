/*
 * Reads the fragment, view and position from the callback when clicked, so the retry targets the
 * card of the failed request.
 */
package app.list;

import android.content.DialogInterface;

/**
 * Repeats addFavorite with the view and position held by the callback.
 */
class AddFavoriteRetryListener implements DialogInterface.OnClickListener {

    final AddFavoriteCallback callback;

    AddFavoriteRetryListener(AddFavoriteCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.fragment.addFavorite(callback.view, callback.position);
    }
}
