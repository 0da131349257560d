package app.managers;

import androidx.fragment.app.e_2;

/**
 * Static holder for one e_2. getFragment() returns null until setFragment is called.
 */
public class FragmentHolder {
    private static FragmentHolder instance = null;
    private static e_2 fragment;

    public static e_2 getFragment() {
        return fragment;
    }

    public static FragmentHolder getInstance() {
        if (instance == null) {
            instance = new FragmentHolder();
        }
        return instance;
    }

    public static void setFragment(e_2 fragment) {
        FragmentHolder.fragment = fragment;
    }
}
