/*
 * Launches the app once and reports where start-up ends. AppDriver starts the server and the
 * activity and settles for a set time; then the current fragment and the visible texts of the
 * decor view are printed, and a screenshot is written. The finally block stops the server even
 * when a step throws.
 */
package jp.pridatia.app;

import androidx.fragment.app.Fragment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (mvn -B -q test -Dtest=AppLauncher): starts the stand-in server,
 * launches the manifest's launcher activity under Robolectric, lets the start-up settle, prints the
 * screen it reached with its visible texts and writes a PNG of it to target/screen.png. A launcher,
 * not a test of anything.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        AppDriver app = new AppDriver();
        try {
            MainActivity activity = app.start();
            // The settle time comes from the settle.ms system property, or 8000 ms when it is
            // unset, e.g. -Dsettle.ms=15000 for a slow start-up.
            app.settle(Long.getLong("settle.ms", 8000));
            Fragment screen = app.currentScreen();
            System.out.println("Screen: " + (screen == null ? "none" : screen.getClass().getName()
                    + " (tag " + screen.getTag() + ")"));
            for (String text : AppDriver.visibleTexts(activity.getWindow().getDecorView())) {
                System.out.println("  " + text);
            }
            app.screenshot(new File("target/screen.png"));
            System.out.println("Screenshot: target/screen.png");
        } finally {
            app.stop();
        }
    }
}
