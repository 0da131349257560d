/*
 * Keeps a static reference to the application object, set in onCreate and returned by getInstance,
 * which returns null before that.
 */
package jp.pridatia.app;

import android.app.Application;

public class PridatiaApplication extends Application {
    private static PridatiaApplication instance;


    // Flags
    public boolean isReady= false;

    public static PridatiaApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
