/*
 * Exposes a static first-launch flag that starts false and that resetFirstLaunch sets to false;
 * the instance from getInstance carries no state of its own.
 */
package app.managers;

public class LaunchState {
    private static LaunchState instance = null;

    private static boolean firstLaunch = false;


    public static boolean getFirstLaunch() {
        return LaunchState.firstLaunch;
    }

    public static LaunchState getInstance() {
        if (instance == null) {
            instance = new LaunchState();
        }

        return instance;
    }

    public static void resetFirstLaunch(){
        firstLaunch = false;
    }
}
