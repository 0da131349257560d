/*
 * Builds a ZXing decode-hint map from an Intent's extras, where each extra key is a DecodeHintType
 * name. Three hint types are never read from extras. Flag-style hints become true, and any other
 * hint is kept only when its extra has the expected type. An Intent with no extras gives null.
 */
package app.scan;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.zxing.DecodeHintType;

import java.util.EnumMap;
import java.util.Map;
import java.util.regex.Pattern;

public final class IntentHints {

  private static final String LOG_TAG = "d";

  private static final Pattern COMMA_PATTERN = Pattern.compile(",");

  public static Map<DecodeHintType, Object> hintsFromIntent(Intent intent) {
    Bundle extras = intent.getExtras();
    if (extras == null || extras.isEmpty()) {
      return null;
    }
    Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    for (DecodeHintType hint : DecodeHintType.values()) {

      // These three hint types are skipped before any extra is looked up.
      if (hint == DecodeHintType.CHARACTER_SET ||
          hint == DecodeHintType.NEED_RESULT_POINT_CALLBACK ||
          hint == DecodeHintType.POSSIBLE_FORMATS) {
        continue;
      }

      String key = hint.name();
      if (extras.containsKey(key)) {
        Object value;
        // Hints without a value type are flags: their presence means true.
        if (hint.getValueType().equals(Void.class)) {
          value = Boolean.TRUE;
        } else {
          value = extras.get(key);

          // A value of the wrong type is logged and dropped, and the rest of the hints are still
          // read.
          if (!hint.getValueType().isInstance(value)) {
            Log.w(LOG_TAG, "Ignoring hint " + hint + " because it is not assignable from " + value);
            continue;
          }
        }
        hints.put(hint, value);
      }

    }
    Log.i(LOG_TAG, "Hints from the Intent: " + hints);
    // Extras that match no hint give an empty map, not null.
    return hints;
  }

}
