/*
 * Drives five pushes, one after another, through the app's messaging service while a registered
 * user is on the topics screen, and checks each push's notification, dialog, resulting screen and
 * acknowledgement. The test method sets the order and data, data() builds each message bundle, and
 * push() carries one message from delivery to the settled screen, reading the dialog through
 * dialog(). State carries over from push to push: each target screen is where the next push
 * starts, and StandInServer collects acknowledgements for the device's UUID until the final set
 * check.
 */
package jp.pridatia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import app.list.StoresFragment;
import app.list.TopicsFragment;
import app.managers.UserSession;
import app.web.CouponWebFragment;
import app.web.TopicWebViewFragment;
import app.web.WebPageFragment;
import jp.co.kintetsudept.app.kintetsudept.R;
import jp.pridatia.app.Core.Controllers.Common.BaseFirebaseMessagingService;
import standin.StandInServer;

/**
 * J15: pushes handed to the app's messaging service, as the messaging library does on its own
 * thread, show their notification; its tap brings MainActivity the push, whose dialog on the
 * current screen opens the target (or only closes) and acknowledges the push through API-35.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationJobTest {
    private final AppDriver app = new AppDriver();

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void pushesShowTheirDialogAndOpenTheirTargets() throws Exception {
        app.startRegistered(1);
        StandInServer.setEventTheme(false);
        // Waits up to 20 s for the topics screen with no request pending, so the first push starts
        // from a quiet app.
        assertTrue(app.settleUntil(() -> app.currentScreen() instanceof TopicsFragment && AppDriver.requestsDone(), 20000));
        Context context = RuntimeEnvironment.getApplication();

        // No gcm.n.body is set here, so push() expects the dialog to show the plain body, "本文 p1".
        push(data("topic", "101", "p1"), true, "OK", TopicWebViewFragment.class);
        push(data("coupon", "202", "p2"), true, "OK", CouponWebFragment.class);
        Bundle noTarget = data(null, null, "p3");
        // The gcm.n.* keys give the message a notification part, so push() expects the dialog to
        // show gcm.n.body rather than body.
        noTarget.putString("gcm.n.e", "1");
        noTarget.putString("gcm.n.title", "お知らせ");
        noTarget.putString("gcm.n.body", "本日は19時閉店です");
        // With no page_type or page_id there is no OK button, only dialog_button02, and the screen
        // stays on the coupon page that the previous push opened.
        push(noTarget, true, "閉じる", CouponWebFragment.class);
        // Answered in the app without a tap: the next tap must bring the next push, not this one.
        push(data("store", "1", "p4"), false, "OK", StoresFragment.class);
        // After the untapped push, this tap must bring p5 and open the information page.
        push(data("information", "301", "p5"), true, "OK", WebPageFragment.class);

        // Compared as a set, so order does not matter; p4 is included because a dialog answered
        // without a tap must still acknowledge its push.
        assertEquals(new HashSet<>(Arrays.asList("p1", "p2", "p3", "p4", "p5")),
                StandInServer.pushAcks(UserSession.getInstance().getUuid(context)));
    }

    /**
     * A null pageType or pageId leaves that key out. Title and body are built from pushPageId, so
     * p1 gives the title "PUSH p1".
     */
    private static Bundle data(String pageType, String pageId, String pushPageId) {
        Bundle b = new Bundle();
        if (pageType != null) b.putString("page_type", pageType);
        if (pageId != null) b.putString("page_id", pageId);
        b.putString("push_page_id", pushPageId);
        b.putString("title", "PUSH " + pushPageId);
        b.putString("body", "本文 " + pushPageId);
        return b;
    }

    /** Delivers the push, taps its notification, presses the dialog's button, awaits the screen. */
    private void push(Bundle message, boolean tap, String button, Class<? extends Fragment> target) throws Exception {
        // A fresh service is created for each push. onMessageReceived runs on its own thread and
        // join() waits for it, so the notification is posted before it is looked up.
        BaseFirebaseMessagingService service = Robolectric.setupService(BaseFirebaseMessagingService.class);
        Thread messaging = new Thread(() -> service.onMessageReceived(new RemoteMessage(message)));
        messaging.start();
        messaging.join();

        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The push's notification is read from notification id 3, and both it and the notification
        // at id 0 must have a registered channel.
        Notification notification = shadowOf(manager).getNotification(3);
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        assertNotNull(manager.getNotificationChannel(shadowOf(manager).getNotification(0).getChannelId()));
        if (tap) {
            // Sending the content intent starts an activity; passing that intent to the running
            // activity through newIntent is how MainActivity receives the tapped push.
            notification.contentIntent.send();
            app.controller.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        }

        // getDialog() is awaited as well, because the fragment can be found before its dialog
        // exists.
        assertTrue(app.settleUntil(() -> dialog() != null && dialog().getDialog() != null, 5000));
        View view = dialog().getDialog().getWindow().getDecorView();
        List<String> texts = AppDriver.visibleTexts(view);
        assertTrue(texts.toString(), texts.contains(message.getString("gcm.n.body", message.getString("body"))));
        // OK must be visible exactly when it is the expected button; otherwise dialog_button02 is
        // pressed.
        assertEquals(texts.toString(), button.equals("OK"), texts.contains("OK"));
        View ok = view.findViewById(button.equals("OK") ? R.id.dialog_button01 : R.id.dialog_button02);
        // The button can start disabled, so the click waits until it is enabled.
        assertTrue(app.settleUntil(ok::isEnabled, 3000));
        ok.performClick();
        // All four conditions must hold at the same moment: the target screen is shown, the dialog
        // is gone, this push_page_id is acknowledged, and no request is in flight.
        assertTrue(app.settleUntil(() -> target.isInstance(app.currentScreen()) && dialog() == null
                && StandInServer.pushAcks(UserSession.getInstance().getUuid(context)).contains(message.getString("push_page_id"))
                && AppDriver.requestsDone(), 10000));
        // Settling again and checking once more catches a dialog that is shown again after the
        // screen first settled.
        app.settle(500);
        assertEquals(null, dialog());
    }

    /**
     * Returns null when no fragment carries the PUSH tag, which is how push() tells that the
     * dialog has closed.
     */
    private DialogFragment dialog() {
        return (DialogFragment) app.controller.get().getSupportFragmentManager().findFragmentByTag("PUSH");
    }
}
