/*
 * Checks that IntentHints.hintsFromIntent builds a zxing hint map only from the extras it knows,
 * and returns null when the intent carries none.
 */
package app.scan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.google.zxing.DecodeHintType;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntentHintsTest {
    @Test
    public void keepsFlagsAndTypedValuesAndSkipsTheRest() {
        // Only two hints come out: ALLOWED_EAN_EXTENSIONS and CHARACTER_SET, given here as
        // strings, are dropped along with the unrelated key.
        Intent intent = new Intent()
                .putExtra("TRY_HARDER", false)
                .putExtra("ALLOWED_LENGTHS", new int[] {8, 13})
                .putExtra("ALLOWED_EAN_EXTENSIONS", "5")
                .putExtra("CHARACTER_SET", "UTF-8")
                .putExtra("unrelated", 1);

        Map<DecodeHintType, Object> hints = IntentHints.hintsFromIntent(intent);

        assertEquals(2, hints.size());
        // TRY_HARDER is TRUE even though the extra is false, so the mere presence of that key sets
        // the flag.
        assertEquals(Boolean.TRUE, hints.get(DecodeHintType.TRY_HARDER));
        assertArrayEquals(new int[] {8, 13}, (int[]) hints.get(DecodeHintType.ALLOWED_LENGTHS));
        // An intent with no extras gives null, not an empty map.
        assertNull(IntentHints.hintsFromIntent(new Intent()));
    }
}
