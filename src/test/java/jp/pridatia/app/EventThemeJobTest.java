/*
 * Drives three launches against StandInServer to check how an event theme offered at start-up is
 * handled. startAndAnswer destroys any running activity and clears the recorded alert dialogs, so
 * the wait that follows can only see the new prompt. It then relaunches, checks the download
 * prompt's title and message, answers it and waits for the topics screen. The test declines first
 * and accepts second, then checks the stored event id, the unpacked files and the splash name. A
 * third launch must raise no prompt, must show the theme's splash, and its miles draw must animate
 * frames decoded from the unpacked files.
 */
package jp.pridatia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import app.list.MileFragment;
import app.list.TopicsFragment;
import app.web.SplashFragment;

import java.io.File;
import java.util.Arrays;

import jp.co.kintetsudept.app.kintetsudept.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/** J2: the event theme the server offers at start-up, declined, then accepted and shown, also in the miles draw. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventThemeJobTest {
    private final AppDriver app = new AppDriver();

    @After
    public void stop() {
        app.stop();
    }

    /** Starts the app again and answers the theme's download prompt with the given button. */
    private void startAndAnswer(int button) {
        // On the first call controller is still null, so there is nothing to tear down; later
        // calls destroy the previous activity so that launch() starts fresh.
        if (app.controller != null) app.controller.pause().stop().destroy();
        // Without this reset, getLatestAlertDialog would still return the previous launch's prompt
        // and the wait below would pass at once.
        ShadowAlertDialog.reset();
        app.launch();
        assertTrue(app.settleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 15000));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.download_zip_title), shadowOf(prompt).getTitle());
        assertTrue(shadowOf(prompt).getMessage().toString().startsWith("春のイベントテーマ"));
        // button is one of DialogInterface's BUTTON_* constants, which getButton maps to the
        // prompt's own button.
        prompt.getButton(button).performClick();
        // Declining and accepting both end on the topics screen, so this wait holds for either
        // answer.
        assertTrue(app.settleUntil(() -> app.currentScreen() instanceof TopicsFragment, 15000));
    }

    @Test
    public void themeIsDeclinedThenDownloadedAndShownOnTheNextStart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // These are the preference name and private mode (0) that the app's values are read back
        // from, so the assertions see what the app stored.
        SharedPreferences prefs = context.getSharedPreferences("PridatiaPreference", 0);
        // getDir gives an app-private directory, and the theme is expected unpacked into its
        // "event" subdirectory.
        File themeDir = new File(context.getDir("files", Context.MODE_PRIVATE), "event");
        StandInServer.start();
        AppDriver.registerUser(1);

        startAndAnswer(DialogInterface.BUTTON_NEGATIVE);
        // Declining stores no event id, which is why the next start offers the same theme again.
        assertEquals("", prefs.getString("PREF_EVENT_ID", ""));

        startAndAnswer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1", prefs.getString("PREF_EVENT_ID", ""));
        String[] files = themeDir.list();
        // File.list returns names in no set order, so they are sorted first; "lottery_01_1.png"
        // must then come first of the 13 names.
        Arrays.sort(files);
        assertEquals(13, files.length);
        assertEquals("lottery_01_1.png", files[0]);
        assertEquals("splash.png", prefs.getString("PREF_EVENT_SPLASH_NAME", ""));

        // The same theme offered again is not asked for; its splash image shows while active.
        app.controller.pause().stop().destroy();
        // The reset is repeated so that the null check after settling proves this launch raised no
        // prompt of its own.
        ShadowAlertDialog.reset();
        app.launch();
        // The splash is checked right after launch, before any settling moves the app on to the
        // topics screen.
        assertTrue(app.currentScreen() instanceof SplashFragment);
        ImageView logo = app.controller.get().findViewById(R.id.splash_logo);
        // The theme's splash is expected as the image itself, scaled to fill with CENTER_CROP,
        // with no background drawable behind it.
        assertEquals(ImageView.ScaleType.CENTER_CROP, logo.getScaleType());
        assertNull(logo.getBackground());
        assertTrue(app.settleUntil(() -> app.currentScreen() instanceof TopicsFragment, 15000));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Its miles draw plays the theme's frames, decoded from the unpacked files.
        MilesJobTest.earnPoints(app, 1, -1);
        // earnPoints first gives the user miles so that a draw is offered; side menu item 5 then
        // opens the miles screen.
        app.pickMenuItem(5);
        assertTrue(app.settleUntil(() -> app.currentScreen() instanceof MileFragment, 5000));
        MilesJobTest.press(app, "START", R.id.dialog_button01);
        assertTrue(app.settleUntil(() -> app.dialog("ANIME") != null && app.dialog("ANIME").getDialog() != null, 10000));
        ImageView frames = app.dialog("ANIME").getDialog().findViewById(R.id.AnimeImageView);
        // The frames are read from the image's drawable, not its background; the cast fails if the
        // draw did not set an AnimationDrawable there.
        AnimationDrawable animation = (AnimationDrawable) frames.getDrawable();
        assertEquals(2, animation.getNumberOfFrames());
        // A real bitmap in frame 1 shows the theme file was decoded; GraphicsMode NATIVE on the
        // class lets Robolectric decode actual image data.
        assertNotNull(((BitmapDrawable) animation.getFrame(1)).getBitmap());
    }
}
