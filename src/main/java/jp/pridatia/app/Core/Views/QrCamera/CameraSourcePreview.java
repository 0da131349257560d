/*
 * Holds one SurfaceView that fills this view and starts a CameraSource into that surface's holder
 * once two things are true: a source has been handed over and the surface exists. start stores the
 * source and calls startIfReady, and the surfaceCreated callback sets the flag and calls it again,
 * so whichever of the two happens last starts the camera. After a successful start the reference
 * is dropped, so each handed-over source is started at most once.
 */
package jp.pridatia.app.Core.Views.QrCamera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.android.gms.vision.CameraSource;

import java.io.IOException;

/**
 * The view QrScanFragment shows the camera in: a SurfaceView filling it, into which the camera
 * source is started once the surface exists.
 */
public class CameraSourcePreview extends ViewGroup {

    private final SurfaceView surfaceView;
    private CameraSource cameraSource;
    /**
     * Set true in surfaceCreated and false in surfaceDestroyed.
     */
    private boolean surfaceAvailable;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceAvailable = true;
                try {
                    startIfReady();
                } catch (IOException | SecurityException e) {
                    // A failed start from the callback is swallowed and the pending source is
                    // forgotten, so it is not retried when the surface is created again.
                    cameraSource = null;
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceAvailable = false;
            }
        });
        addView(surfaceView);
    }

    /** Starts the source now if the surface exists, else as soon as it does. */
    public void start(CameraSource source) throws IOException {
        cameraSource = source;
        startIfReady();
    }

    private void startIfReady() throws IOException {
        // If start runs before the surface exists, the source is only stored here and
        // surfaceCreated starts it later.
        if (cameraSource == null || !surfaceAvailable) return;
        cameraSource.start(surfaceView.getHolder());
        // Cleared so that a later surfaceCreated, after the surface is destroyed and made again,
        // does not start the same source a second time.
        cameraSource = null;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Layout coordinates are relative to this parent, so the child gets (0, 0) and this view's
        // own width and height.
        surfaceView.layout(0, 0, right - left, bottom - top);
    }
}
