package app.scan;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import app.camera.LightListener;
import app.camera.SensorSettings;

/**
 * Reports ambient light as dark or bright to the listener, always delivered on the thread that
 * constructed this controller.
 */
public final class LightSensorController implements SensorEventListener {

  private Context context;
  private LightListener listener;
  private Sensor lightSensor;
  private Handler handler;
  private SensorSettings settings;

  public LightSensorController(Context context, LightListener listener, SensorSettings ambientLightManager) {
    this.context = context;
    this.listener = listener;
    this.settings = ambientLightManager;

    handler = new Handler();
  }

  /**
   * Posting through the handler moves the listener call off the sensor callback thread onto the
   * constructing thread's looper.
   */
  private void notifyLightChange(final boolean dark) {
    handler.post(new Runnable() {
      public void run() {
        listener.onLightChange(dark);
      }
    });
  }

  /**
   * Registers nothing when settings are disabled or the device has no light sensor; stop() then
   * has nothing to undo.
   */
  public void start() {
    if (settings.isEnabled()) {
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
    if (listener != null) {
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
