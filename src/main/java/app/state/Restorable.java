/*
 * Pairs writing a part's state into a Bundle with reading that state back from a Bundle later.
 */
package app.state;

import android.os.Bundle;

/**
 * A part whose state SessionStateManager saves and gives back on a later start.
 */
public interface Restorable {
    void saveState(Bundle bundle);

    void restoreFromState(Bundle bundle);
}
