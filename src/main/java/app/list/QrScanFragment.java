/*
 * Scans QR codes with the camera and turns the first https value it reads into an action. onCreate
 * asks for the camera permission, and onResume either starts the camera or shows a panel that
 * links to the app's system settings; onStop releases the camera. The barcode processor runs on
 * the detector's thread, sets the volatile detected flag so that later frames are skipped, and
 * posts the value to the main thread. There, handleQrResult opens foreign https URLs in an
 * external viewer and decrypts the content parameter of app codes. Topic and coupon URLs in the
 * contents domain open in-app screens, and any path that opens nothing clears detected so scanning
 * goes on.
 */
package app.list;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

import com.google.android.gms.vision.CameraSource;
import app.crypto.StringCrypto;
import app.managers.SettingsManager;
import app.managers.TextProvider;
import app.web.CouponWebFragment;
import app.web.SlidingMenuFragment;
import app.web.TopicWebViewFragment;
import jp.co.kintetsudept.app.kintetsudept.R;
import jp.pridatia.app.Core.Views.QrCamera.CameraSourcePreview;

public class QrScanFragment extends SlidingMenuFragment {

    public CameraSourcePreview cameraPreview;
    public LinearLayout permissionLayout;
    public Button goToSettingsButton;
    public LinearLayout cautionLayout;
    private CameraSource cameraSource;
    /**
     * Written on the detector's frame thread and on the main thread, hence volatile; while it is
     * true, new frames are ignored, so one scan leads to one action.
     */
    private volatile boolean detected = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks for the camera permission when the fragment is created; the result is not handled
        // here, and onResume checks the permission again each time it runs.
        if (!hasCameraPermission()) {
            requestCameraPermission();
        }
    }

    /*=========================================
        Life Cycle
    ==========================================*/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_qr_view, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // On every resume detected is cleared and the camera starts anew, so returning from a
        // screen opened by a scan begins a fresh scan; without the permission the settings panel
        // shows instead.
        if (hasCameraPermission()) {
            detected = false;
            permissionLayout.setVisibility(View.GONE);
            cautionLayout.setVisibility(View.VISIBLE);
            startCameraSource();
        }else{
            permissionLayout.setVisibility(View.VISIBLE);
            cautionLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Releases the camera each time the fragment stops, pairing with the start in onResume.
        stopCameraSource();
    }

    @Override
    protected void onMenuItemSelected(int position) {
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        cameraPreview = (CameraSourcePreview) root.findViewById(R.id.preview);
        permissionLayout = (LinearLayout) root.findViewById(R.id.CameraPermission);
        goToSettingsButton = (Button) root.findViewById(R.id.GoToOsSettingButton);
        cautionLayout = (LinearLayout) root.findViewById(R.id.CautionOfQRposition);
        // Sends the user to this app's system settings page, where a denied camera permission can
        // be granted; onResume picks up the change on return.
        goToSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("package:" + getContext().getPackageName());
                Intent intent = new Intent(
                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        uri);
                startActivity(intent);
            }
        });
        root.findViewById(R.id.Cancelbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel leaves the scanner by popping the parent fragment manager's back stack.
                getParentFragmentManager().popBackStack();
            }
        });
    }

    @Override
    public boolean handlePush(SettingsManager settings) {
        return false;
    }

    private boolean isHttpsUrl(String url) {
        // Null counts as not https; only values with the https scheme are acted on, both from the
        // camera and after decryption.
        return (url != null ? url.startsWith("https://") : false);
    }

    private boolean hasCameraPermission(){
        int rc = ContextCompat.checkSelfPermission(
                getContext(),
                Manifest.permission.CAMERA);
        if (rc == PackageManager.PERMISSION_GRANTED) {
            return true;
        }else{
            return false;
        }
    }

    /**
     * Runs on the main thread for each posted result, including null when a frame had no https
     * value; each branch that opens nothing sets detected back to false so the next frame can be
     * scanned.
     */
    private void handleQrResult(String url){
        if(isHttpsUrl(url)){
            // URLs outside the qr_camera_html prefix are handed to an external viewer, and only
            // app codes go on to the decrypt step below.
            if(!url.startsWith(getResources().getString(R.string.qr_camera_html))){
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                getContext().startActivity(intent);
                return;
            }

            // 9 is the length of "?content=", so the text after its last occurrence is decrypted
            // with the qr_camera_key string; if the marker is missing, lastIndexOf gives -1 and
            // the text from index 8 is passed instead.
            String contentUrl = StringCrypto.decrypt(getResources().getString(R.string.qr_camera_key), url.substring(url.lastIndexOf ( "?content=" )+9));
            // Decrypted URLs in the contents domain open inside the app, other https URLs go to an
            // external viewer, and anything else is dropped.
            if(contentUrl.startsWith(getResources().getString(R.string.qr_contents_domain))){
                String id;
                TextProvider appText;
                if(contentUrl.contains("topics")){
                    // The segment after "topics/" must be a decimal integer, because it goes through
                    // Integer.valueOf below; ".../topics/123" and ".../topics/123/" yield "123".
                    id = (contentUrl + "/").substring(contentUrl.lastIndexOf("topics/") + 7);
                    id = id.substring(0, id.indexOf("/"));
                    appText = TextProvider.getInstance();
                    String title = appText.getText(0);

                    TopicWebViewFragment topicFragment = new TopicWebViewFragment();
                    topicFragment.setPageUrlAndReferer(contentUrl, title);
                    topicFragment.setTopicState(Integer.valueOf(id), 0, 0);

                    getRouter().addFragmentInternal(topicFragment, true, true, "WEB_TOPICS_SCREEN");

                }else if(contentUrl.contains("coupons")){

                    // 8 is the length of "coupons/". The id ends at the next "/" or at the end:
                    // ".../coupons/123/0", ".../coupons/123/" and ".../coupons/123" yield "123".
                    id = (contentUrl + "/").substring(contentUrl.lastIndexOf("coupons/") + 8);
                    id = id.substring(0, id.indexOf("/"));

                    appText = TextProvider.getInstance();
                    String title = appText.getText(5) + "0";

                    CouponWebFragment couponFragment = new CouponWebFragment();
                    couponFragment.setUrlAndReferer(contentUrl, title);
                    // The coupon id stays a string here, while the topic id above is parsed to an
                    // int.
                    couponFragment.setPageArgs(id, String.valueOf(0), 0, 0);

                    getRouter().addFragmentInternal(couponFragment, true, true, "WEB_COUPON_SCREEN");
                }else{
                    // A decrypted URL in the contents domain that is neither a topic nor a coupon
                    // is dropped, and scanning goes on.
                    detected = false;
                }
            }else if(isHttpsUrl(contentUrl)){

                Uri uri2 = Uri.parse(contentUrl);
                Intent intent2 = new Intent(Intent.ACTION_VIEW, uri2);
                getContext().startActivity(intent2);

            }else {
                detected = false;
            }
        }else {
            detected = false;
        }

    }

    private void requestCameraPermission(){

        final String[] permissions = new String[]{ Manifest.permission.CAMERA };

        final Activity thisActivity = getActivity();

        // Without an attached activity, no request is made; onResume then finds no permission and
        // shows the settings panel.
        if( thisActivity != null ) {

            ActivityCompat
                    .shouldShowRequestPermissionRationale( thisActivity, Manifest.permission.CAMERA );

            ActivityCompat
                    .requestPermissions(  thisActivity, permissions,0 );
        }

    }

    /*=========================================
        Camera
    ==========================================*/
    /**
     * カメラソースを開始する
     */
    private void startCameraSource() {
        // QRコードのみを検出する
        Detector<Barcode> detector = new BarcodeDetector.Builder(getContext())
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();

        // Takes the first barcode in a frame whose raw value is https, sets detected at once so
        // later frames stop, and posts the value to the main thread.
        detector.setProcessor(new Detector.Processor<Barcode>() {

            @Override
            public void release() {
                // ignore
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                if(detected){

                }else{
                    // Iterate through barcodes
                    SparseArray<Barcode> barcodes = detections.getDetectedItems();
                    if(barcodes != null){
                        String qrString = null;
                        // The SparseArray is walked by index through keyAt, because its keys need
                        // not run from 0 to size-1.
                        for (int i = 0; i < barcodes.size(); i++) {
                            Barcode code = barcodes.get(barcodes.keyAt(i));

                            if(code != null){
                                String str = code.rawValue;
                                if(str != null){
                                    if(isHttpsUrl(str)){
                                        qrString = code.rawValue;
                                        detected = true;
                                        break;
                                    }else{

                                    }
                                }else{
                                }
                            }else{
                            }
                        }
                        // qrString stays null when the frame held no https code; the posted task
                        // still runs, and handleQrResult leaves detected false.
                        final String url = qrString;
                        // Handled on the main thread; the detector calls from its frame thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // isAdded drops a result that arrives after the fragment has been
                                // detached, because handleQrResult needs getResources and the
                                // router.
                                if (isAdded()) handleQrResult(url);
                            }
                        });

                    }else{
                        return;
                    }
                }

            }


        });

        // A new detector and camera source are built on every start, and stopCameraSource releases
        // the source again.
        cameraSource = new CameraSource.Builder(getActivity(), detector)
                .build();

        // The preview starts only when Google Play services report SUCCESS; otherwise the source
        // is built but not started, and onStop still releases it.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext()) == ConnectionResult.SUCCESS) {
            if (cameraSource == null) return;
            try {
                if (cameraPreview != null) {
                    cameraPreview.start(cameraSource);
                }
            } catch (IOException e) {
                // After a start failure the source is released and cleared, so stopCameraSource
                // has nothing left to release.
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    /**
     * カメラソースを停止する
     */
    private void stopCameraSource() {
        // The field is null after a failed start or an earlier stop, so a second call returns at
        // once.
        if (cameraSource == null) return;
        cameraSource.release();
        cameraSource = null;
    }
}
