/*
 * Opens the QR scanner twice through the activity, first without camera permission and then with
 * it, and then feeds it scanned codes to check what each one opens. ShadowDetector replaces every
 * vision Detector: it records the processor the app installs and still installs that processor on
 * the real detector. scan() later hands detections to the recorded processor from a separate
 * thread. appCode() builds app codes from the project's QR resources, and back() returns from an
 * opened page to the scanner, which must be resumed again before the next scan.
 */
package jp.pridatia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import app.crypto.StringCrypto;
import app.list.QrScanFragment;
import app.list.TopicsFragment;
import app.web.CouponWebFragment;
import app.web.TopicWebViewFragment;
import jp.co.kintetsudept.app.kintetsudept.R;
import standin.StandInServer;

/**
 * J17: the QR screen from the header button (no camera permission: the permission panel) and from
 * side-menu item 8 (permission given); codes are handed to the processor it sets on its detector,
 * from another thread as the camera's frame thread would: an app code (StringCrypto with the
 * project's QR key) opens its topic or coupon page (another app page nothing), an outside https
 * code an outside viewer once, and a text that is not https nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QrScanJobTest.ShadowDetector.class)
public class QrScanJobTest {
    private final AppDriver app = new AppDriver();
    private final Application context = RuntimeEnvironment.getApplication();

    /** Notes the processor that the app sets on its vision detector (the device's part calls it). */
    @Implements(Detector.class)
    public static class ShadowDetector {
        /**
         * Static and volatile because it is written when the app sets the processor and read by
         * the frames thread in scan(). Opening a new scanner screen overwrites it.
         */
        static volatile Detector.Processor<Barcode> processor;
        @RealObject
        private Detector<Barcode> detector;

        @Implementation
        protected void setProcessor(Detector.Processor<Barcode> processor) {
            ShadowDetector.processor = processor;
            // Forwards to Detector's own setProcessor, so the real detector keeps its processor
            // too.
            reflector(DetectorReflector.class, detector).setProcessor(processor);
        }

        @ForType(Detector.class)
        interface DetectorReflector {
            @Direct
            void setProcessor(Detector.Processor<Barcode> processor);
        }
    }

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void scannedCodesOpenTheirPages() throws Exception {
        MainActivity activity = app.startRegistered(1);
        StandInServer.setEventTheme(false);
        // Also waits until the fragment manager holds only one fragment before the header button
        // is tapped.
        assertTrue(app.settleUntil(() -> app.currentScreen() instanceof TopicsFragment && AppDriver.requestsDone()
                && activity.getSupportFragmentManager().getFragments().size() == 1, 20000));

        app.currentScreen().getView().findViewById(R.id.qr_button).performClick();
        assertTrue(app.settleUntil(() -> app.currentScreen() instanceof QrScanFragment, 5000));
        // Without the permission, the scanner shows its permission panel and requests CAMERA.
        assertEquals(View.VISIBLE, app.currentScreen().getView().findViewById(R.id.CameraPermission).getVisibility());
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        app.currentScreen().getView().findViewById(R.id.Cancelbutton).performClick();
        assertTrue(app.settleUntil(() -> app.currentScreen() instanceof TopicsFragment && AppDriver.requestsDone(), 5000));

        // The permission is granted before the scanner opens again, so the second visit hides the
        // panel and shows the positioning caution.
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA);
        app.currentScreen().getView().findViewById(R.id.menu_button).performClick();
        app.settle(1000);
        ListView menu = activity.findViewById(R.id.menu_list);
        // The row view is built by the adapter for position 8 and clicked with position and id 8.
        menu.performItemClick(menu.getAdapter().getView(8, null, menu), 8, 8);
        assertTrue(app.settleUntil(() -> app.currentScreen() instanceof QrScanFragment, 5000));
        assertEquals(View.GONE, app.currentScreen().getView().findViewById(R.id.CameraPermission).getVisibility());
        assertEquals(View.VISIBLE, app.currentScreen().getView().findViewById(R.id.CautionOfQRposition).getVisibility());

        // Cleared so that later checks see only activities started by scans.
        shadowOf(context).clearNextStartedActivities();
        // This text is neither an app code nor https, so the screen stays and nothing is started.
        scan("会員番号 12345");
        assertTrue(app.currentScreen() instanceof QrScanFragment);
        assertNull(shadowOf(context).getNextStartedActivity());

        // The web/14 code leaves the scanner in place, so the topics code scanned right after it
        // still opens the topic page.
        scan(appCode("web/14"));
        scan(appCode("topics/101"));
        assertTrue(app.settleUntil(() -> app.currentScreen() instanceof TopicWebViewFragment, 5000));
        back();
        // The next scan waits until the scanner screen is resumed again.
        assertTrue(app.settleUntil(() -> app.currentScreen() instanceof QrScanFragment && app.currentScreen().isResumed(), 5000));
        scan(appCode("coupons/202"));
        assertTrue(app.settleUntil(() -> app.currentScreen() instanceof CouponWebFragment, 5000));
        back();
        assertTrue(app.settleUntil(() -> app.currentScreen() instanceof QrScanFragment && app.currentScreen().isResumed(), 5000));

        // The same URL scanned twice in a row starts exactly one ACTION_VIEW, as the null second
        // getNextStartedActivity shows.
        scan("https://store.example/main");
        scan("https://store.example/main");
        Intent outside = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://store.example/main", outside.getDataString());
        assertNull(shadowOf(context).getNextStartedActivity());
        assertTrue(app.currentScreen() instanceof QrScanFragment);
    }

    /** A QR text of the app: its page, encrypted with the project's QR key. */
    private String appCode(String page) {
        // Concatenates qr_camera_html, "?content=" and the encryption under qr_camera_key of
        // qr_contents_domain plus page. For "topics/101", the encrypted text covers the domain
        // followed by topics/101.
        return context.getString(R.string.qr_camera_html) + "?content=" + StringCrypto.encrypt(
                context.getString(R.string.qr_camera_key), context.getString(R.string.qr_contents_domain) + page);
    }

    /** Hands the processor one detected QR code, from another thread as the camera's frames come, and lets the app run. */
    private void scan(String text) throws InterruptedException {
        Barcode code = new Barcode();
        code.format = Barcode.QR_CODE;
        // rawValue and displayValue carry the same text, so the processor finds it whichever field
        // it reads.
        code.rawValue = code.displayValue = text;
        SparseArray<Barcode> codes = new SparseArray<>();
        codes.append(0, code);
        // Uses the processor recorded by ShadowDetector. If the scanner has not set one yet, the
        // call fails on the frames thread, not the test thread.
        Thread frames = new Thread(() -> ShadowDetector.processor.receiveDetections(new Detector.Detections<>(codes, new Frame.Metadata(), true)));
        frames.start();
        frames.join();
        // Lets the main looper run for 300 ms so the app can act on the scan.
        app.settle(300);
    }

    private void back() {
        MainActivity activity = app.controller.get();
        // Both halves of the key press are sent, as a hardware back key would send them.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
