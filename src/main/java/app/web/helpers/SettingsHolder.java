package app.web.helpers;

import androidx.fragment.app.e_2;

import app.managers.AppFlags;
import app.managers.FragmentHolder;

/**
 * All methods use static calls on FragmentHolder and AppFlags, so every instance reads and writes
 * the same shared state.
 */
public class SettingsHolder {
    private FragmentHolder settings;

    public SettingsHolder() {
        settings = FragmentHolder.getInstance();
    }

    /**
     * The return type e_2 is passed through from FragmentHolder unchanged.
     */
    public e_2 getFragmentManager() {
        return FragmentHolder.getFragmentManager();
    }

    public void setDebugMode(boolean mode) {
        AppFlags.setDebugMode(mode);
    }

    public void setFragmentManager(e_2 mode) {
        FragmentHolder.setFragmentManager(mode);
    }

    public void setEnabled(boolean enabled) {
        AppFlags.setEnabled(enabled);
    }
}
