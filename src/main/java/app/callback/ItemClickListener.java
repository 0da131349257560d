/*
 * Has one abstract method, so a lambda or method reference can implement it.
 */
package app.callback;

import android.view.View;

/**
 * A row or cell of a list was tapped: the adapters and pages report the tapped view and its
 * position to the screen that handles it.
 */
public interface ItemClickListener {
    void onItemClick(View view, int position);
}
