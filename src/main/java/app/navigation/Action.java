/*
 * Unit of work CommandQueue runs with its stored Bundle, which may be null.
 */
package app.navigation;

import android.os.Bundle;

public interface Action {
    void execute(Bundle bundle);
}
