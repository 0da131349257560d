/*
 * Runs a callback five minutes after the device is found to be on battery. Battery broadcasts
 * update that state and restart the timer. The Handler belongs to the thread that constructs the
 * monitor, and each broadcast result is reposted to it, so state changes and the callback run on
 * that thread. start registers the receiver and schedules the timeout; stop cancels the timeout
 * and unregisters.
 */
package app.scan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;

public final class PowerConnectionMonitor {

  private final Context context;
  private final BroadcastReceiver batteryReceiver;
  private boolean registered = false;
  /**
   * Defaults to false, so start() schedules nothing until a battery broadcast reports the device
   * as unplugged.
   */
  private boolean unplugged;
  private Runnable callback;
  private Handler handler;

  public PowerConnectionMonitor(Context context, Runnable callback) {
    this.context = context;
    this.callback = callback;
    this.batteryReceiver = new BatteryReceiver();
    handler = new Handler();
  }

  private void cancelPending() {
    // Only the timeout; a reposted battery update still queued keeps its place.
    handler.removeCallbacks(callback);
  }

  private void setUnplugged(boolean unplugged) {
    this.unplugged = unplugged;
    // After stop, a battery update still waiting in the queue updates the field but schedules
    // nothing.
    if (registered) {
      scheduleTimeout();
    }
  }

  private void register() {
    if (!registered) {
      context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
      registered = true;
    }
  }

  private void unregister() {
    if (registered) {
      context.unregisterReceiver(batteryReceiver);
      registered = false;
    }
  }

  // Runs the callback after five minutes, but only while running on battery.
  public void scheduleTimeout() {
    // Each call replaces the pending timeout, so every new battery broadcast on battery restarts
    // the full wait.
    cancelPending();
    if (unplugged) {
      // 5 × 60 × 1000 = 300000 milliseconds.
      handler.postDelayed(callback, 5 * 60 * 1000);
    }
  }

  public void stop() {
    cancelPending();
    unregister();
  }

  public void start() {
    register();
    scheduleTimeout();
  }

  private final class BatteryReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
        // A plug type of 0 means on battery. A missing extra reads as -1 and is also treated as
        // unplugged.
        final boolean isUnplugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) <= 0;
        handler.post(new Runnable() {
          public void run() {
            setUnplugged(isUnplugged);
          }
        });
      }
    }

  }
}
