/*
 * Built by RemoveFavoriteCallback.unmount for its error dialog; any button that reaches it hands
 * the saved card back to the fragment.
 */
package app.list;

import android.content.DialogInterface;

/**
 * Repeats removeFavorite with the view and position held by the callback.
 */
class RemoveFavoriteRetryListener implements DialogInterface.OnClickListener {

    final RemoveFavoriteCallback callback;

    RemoveFavoriteRetryListener(RemoveFavoriteCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.fragment.removeFavorite(callback.view, callback.position);
    }
}
