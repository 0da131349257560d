/*
 * Plays a short beep from a raw resource at low volume and can also vibrate. Each playBeep call
 * builds its own MediaPlayer, which releases itself when playback ends or fails. The constructor
 * routes the hardware volume keys to the music stream, the same stream the beep uses. playFeedback
 * is synchronized and decides between beep and vibration using the two flags.
 */
package app.scan;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.util.Log;

import java.io.IOException;

public final class BeepPlayer {

  private static final String LOG_TAG = "b";

  private final Context context;

  private boolean beepEnabled = true;
  private boolean vibrateEnabled = false;

  public BeepPlayer(Activity act) {
    // While the activity is in front, the volume keys change the stream the beep plays on.
    act.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    context = act.getApplicationContext();
  }


  public MediaPlayer playBeep() {
    MediaPlayer mp = new MediaPlayer();
    mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
    // The player frees itself when playback finishes, so callers need not release the returned
    // instance.
    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      public void onCompletion(MediaPlayer mp) {
        mp.stop();
        mp.release();
      }
    });
    mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
      public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.w(LOG_TAG, "Failed to beep " + what + ", " + extra);
        mp.stop();
        mp.release();
        // Returning true marks the error as handled, so the completion listener is not called as
        // well.
        return true;
      }
    });
    try {
      AssetFileDescriptor file = context.getResources().openRawResourceFd(ScanRawIds.BEEP_SOUND);
      try {
        mp.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
      } finally {
        // The descriptor is closed once setDataSource has returned, on success or failure alike.
        file.close();
      }
      // Each channel plays at 0.10, which is one tenth of full volume.
      mp.setVolume(0.10f, 0.10f);
      mp.prepare();
      mp.start();
      return mp;
    } catch (IOException ioe) {
      Log.w(LOG_TAG, ioe);
      mp.release();
      // An I/O failure releases the player and returns null.
      return null;
    }
  }

  public synchronized void playFeedback() {
    if (beepEnabled) {
      playBeep();
    }
    if (vibrateEnabled) {
      Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
      // Vibrates for 200 milliseconds.
      vibrator.vibrate(200);
    }
  }


  public void setBeepEnabled(boolean enabled) {
    beepEnabled = enabled;
  }

}
