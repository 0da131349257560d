/*
 * Holds a reference to the UserSession singleton, taken when constructed.
 */
package app.web.helpers;

import android.content.Context;

import app.managers.UserSession;

public class CoreHolder {
    private UserSession holder;

    public CoreHolder(Context context) {
        holder = UserSession.getInstance();
    }
}
