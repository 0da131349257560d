package app.managers;

import androidx.fragment.app.FragmentActivity;

/**
 * Static holder for one FragmentActivity. getFragment() returns null until setFragment is called.
 */
public class FragmentHolder {
    private static FragmentHolder instance = null;
    private static FragmentActivity fragment;

    public static FragmentActivity getFragment() {
        return fragment;
    }

    public static FragmentHolder getInstance() {
        if (instance == null) {
            instance = new FragmentHolder();
        }
        return instance;
    }

    public static void setFragment(FragmentActivity fragment) {
        FragmentHolder.fragment = fragment;
    }
}
