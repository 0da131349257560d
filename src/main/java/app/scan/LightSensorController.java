package app.scan;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import com.journeyapps.barcodescanner.camera.CameraManager;
import com.journeyapps.barcodescanner.camera.CameraSettings;

/**
 * Turns the camera torch on in the dark and off in bright light, always on the thread that
 * constructed this controller.
 */
public final class LightSensorController implements SensorEventListener {

  private Context context;
  private CameraManager cameraManager;
  private Sensor lightSensor;
  private Handler handler;
  private CameraSettings settings;

  public LightSensorController(Context context, CameraManager cameraManager, CameraSettings settings) {
    this.context = context;
    this.cameraManager = cameraManager;
    this.settings = settings;

    handler = new Handler();
  }

  /**
   * Posting through the handler moves the torch call off the sensor callback thread onto the
   * constructing thread's looper.
   */
  private void notifyLightChange(final boolean dark) {
    handler.post(new Runnable() {
      public void run() {
        cameraManager.setTorch(dark);
      }
    });
  }

  /**
   * Registers nothing when settings are disabled or the device has no light sensor; stop() then
   * has nothing to undo.
   */
  public void start() {
    if (settings.isAutoTorchEnabled()) {
      SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
      lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
      if (lightSensor != null) {
        sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
      }
    }
  }

  public void stop() {
    if (lightSensor != null) {
      SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
      sensorManager.unregisterListener(this);
      // Clearing the sensor makes a repeated stop() a no-op.
      lightSensor = null;
    }
  }

  @Override
  public void onSensorChanged(SensorEvent sensorEvent) {
    // For a light sensor, values[0] is illuminance in lux.
    float ambientLightLux = sensorEvent.values[0];
    if (cameraManager != null) {
      // Readings between the two thresholds leave the current state unchanged.
      if (ambientLightLux <= 45.0f) {
        notifyLightChange(true);
      } else if (ambientLightLux >= 450.0f) {
        notifyLightChange(false);
      }
    }
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accy) {
  }
}
