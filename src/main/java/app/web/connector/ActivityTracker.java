package app.web.connector;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Follows the lifecycle of the page's activity (the one ActivityFinder knows) and sends each step
 * to the Connector as a message, numbered in the order of Application.ActivityLifecycleCallbacks:
 * 0 created, 1 started, 2 resumed, 3 paused, 4 stopped, 5 state saved, 6 destroyed. It stops
 * following when stop() is called or the activity is destroyed.
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    private Application application;
    private ActivityFinder finder;
    private Connector connector;

    public ActivityTracker(Activity activity) {
        this.application = activity.getApplication();
    }

    public void start(ActivityFinder finder, Connector connector) {
        stop();
        this.finder = finder;
        this.connector = connector;
        Activity activity = finder.get();
        if (activity != null) application = activity.getApplication();
        if (application != null) application.registerActivityLifecycleCallbacks(this);
    }

    public void stop() {
        if (application != null) application.unregisterActivityLifecycleCallbacks(this);
    }

    private void send(Activity activity, int what, Bundle data) {
        if (connector == null || activity != finder.get()) return;
        if (what == 6) stop();
        connector.send(what, data != null ? data : new Bundle());
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        send(activity, 0, savedInstanceState);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        send(activity, 1, null);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        send(activity, 2, null);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        send(activity, 3, null);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        send(activity, 4, null);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        send(activity, 5, outState);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        send(activity, 6, null);
    }
}
