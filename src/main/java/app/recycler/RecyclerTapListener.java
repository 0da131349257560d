/*
 * Feeds every touch over a child of the RecyclerView to a GestureDetector. When the detector
 * reports a single tap, it calls back with that child and its adapter position.
 */
package app.recycler;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports a single tap on a RecyclerView's child with the child's adapter position. It never
 * intercepts the touch, so the children's own click listeners still run.
 */
public class RecyclerTapListener implements RecyclerView.OnItemTouchListener {

    public interface TapCallback {
        void onTap(View view, int position);
    }

    private final TapCallback callback;
    private final GestureDetector detector;

    public RecyclerTapListener(Context context, TapCallback callback) {
        this.callback = callback;
        this.detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes detector.onTouchEvent return true for the lifting event of
                // a single tap, which is what onInterceptTouchEvent waits for.
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        View child = view.findChildViewUnder(e.getX(), e.getY());
        if (child != null && callback != null && detector.onTouchEvent(e)) {
            int position = view.getChildAdapterPosition(child);
            // A child that is being removed or is not bound to the adapter's data gives
            // NO_POSITION, and such taps are skipped.
            if (position != RecyclerView.NO_POSITION) callback.onTap(child, position);
        }
        return false;
    }

    /**
     * RecyclerView calls this only after a listener intercepts, which this one never does.
     */
    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
