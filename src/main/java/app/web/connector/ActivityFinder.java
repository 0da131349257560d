/*
 * Holds the current activity through a WeakReference, so get() returns null once the activity is
 * collected. set() replaces the reference instead of keeping several.
 */
package app.web.connector;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Knows the activity a web page is shown in now (held weakly; EventHub.attach moves it on).
 */
public class ActivityFinder {
    private WeakReference<Activity> activity;

    public ActivityFinder(Activity activity) {
        set(activity);
    }

    public void set(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    public Activity get() {
        return activity.get();
    }
}
