package app.web.helpers;

import androidx.fragment.app.FragmentActivity;

import app.managers.FlagHolder;
import app.managers.FragmentHolder;

/**
 * All methods use static calls on FragmentHolder and FlagHolder, so every instance reads and writes
 * the same shared state.
 */
public class SettingsHolder {
    private FragmentHolder settings;

    public SettingsHolder() {
        settings = FragmentHolder.getInstance();
    }

    /**
     * The return type FragmentActivity is passed through from FragmentHolder unchanged.
     */
    public FragmentActivity getActivity() {
        return FragmentHolder.getActivity();
    }

    public void setDebugMode(boolean mode) {
        FlagHolder.setVisibleFlag(mode);
    }

    public void setActivity(FragmentActivity activity) {
        FragmentHolder.setActivity(activity);
    }

    public void setEnabled(boolean enabled) {
        FlagHolder.setActiveFlag(enabled);
    }
}
