/*
 * Holds one FragmentActivity in a static field. getInstance returns a holder object, but every
 * caller reads and replaces the same class-level reference through the static methods.
 */
package app.managers;

import androidx.fragment.app.FragmentActivity;

/**
 * Static holder for one FragmentActivity. getActivity() returns null until setActivity is called.
 */
public class FragmentHolder {
    private static FragmentHolder instance = null;
    private static FragmentActivity activity;

    public static FragmentActivity getActivity() {
        return activity;
    }

    public static FragmentHolder getInstance() {
        if (instance == null) {
            instance = new FragmentHolder();
        }
        return instance;
    }

    public static void setActivity(FragmentActivity activity) {
        FragmentHolder.activity = activity;
    }
}
