package app.navigation;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class CommandQueue {
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Parallel to pendingActions: the bundle at each index belongs to the action at the same
     * index.
     */
    private ArrayList<Bundle> pendingBundles = new ArrayList<>();
    private ArrayList<Action> pendingActions = new ArrayList<>();
    private boolean paused = false;

    private void runNext() {
        // A run posted from another thread may find the head already run on the main thread.
        if (this.pendingActions.isEmpty()) return;
        // The head runs before it is removed, so actions added during execute queue behind it.
        this.pendingActions.get(0).execute(this.pendingBundles.get(0));
        this.pendingActions.remove(0);
        this.pendingBundles.remove(0);
    }

    private void dispatchNext() {
        // Off the main thread the run is posted to the main looper; on it, the run happens now.
        if (Thread.currentThread() != this.handler.getLooper().getThread()) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    CommandQueue.this.runNext();
                }
            });
        } else {
            runNext();
        }
    }

    public final void pause() {
        this.paused = true;
    }

    public final void flush() {
        // Only a paused queue is drained.
        if (!this.paused) {
            return;
        }
        this.paused = false;
        // One run per waiting action: off the main thread each is posted and leaves the list later.
        for (int i = this.pendingActions.size(); i > 0; i--) {
            dispatchNext();
        }
    }

    public final void enqueue(Action action) {
        enqueueWithBundle(action, null);
    }

    public final void enqueueWithBundle(Action action, Bundle bundle) {
        this.pendingActions.add(action);
        this.pendingBundles.add(bundle);
        if (!this.paused) {
            dispatchNext();
        }
    }
}
