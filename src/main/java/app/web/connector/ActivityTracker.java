/*
 * Registers with the Application for lifecycle callbacks and turns the callbacks of the one
 * activity that ActivityFinder returns into numbered Connector messages. start() must come before
 * any message flows, because send drops everything while connector is null. Callbacks for other
 * activities are ignored by comparing references.
 */
package app.web.connector;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Follows the lifecycle of the page's activity (the one ActivityFinder knows) and sends each step
 * to the Connector as a message, numbered from 1 in the order of
 * Application.ActivityLifecycleCallbacks: 1 created, 2 started, 3 resumed, 4 paused, 5 stopped,
 * 6 state saved, 7 destroyed (the pages take 2 as their start and 6 as being put away). It stops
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
        // Unregisters first, so calling start again never registers this tracker twice and never
        // duplicates a message.
        stop();
        this.finder = finder;
        this.connector = connector;
        Activity activity = finder.get();
        // Takes the application from the finder's activity while that activity is alive; otherwise
        // the one from the constructor is kept.
        if (activity != null) application = activity.getApplication();
        if (application != null) application.registerActivityLifecycleCallbacks(this);
    }

    public void stop() {
        if (application != null) application.unregisterActivityLifecycleCallbacks(this);
    }

    private void send(Activity activity, int what, Bundle data) {
        // The comparison is by reference: callbacks of another activity, and any that arrive after
        // the finder's activity is collected and get() returns null, are dropped.
        if (connector == null || activity != finder.get()) return;
        // On destroy the tracker unregisters before sending, so message 7 is the last one
        // delivered. A null data becomes an empty Bundle.
        if (what == 7) stop();
        connector.send(what, data != null ? data : new Bundle());
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        send(activity, 1, savedInstanceState);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        send(activity, 2, null);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        send(activity, 3, null);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        send(activity, 4, null);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        send(activity, 5, null);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        send(activity, 6, outState);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        send(activity, 7, null);
    }
}
