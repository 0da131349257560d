/*
 * Checks that fixed numeric resource ids still name the expected drawables and raw sound. Each run
 * in RUNS is walked id by id: the entry name is compared with the prefix plus the index, and digit
 * images are decoded so their centre pixel's colour can be tested. The test also ties the
 * generated R constant to the pinned id and checks that the beep sound opens as a file descriptor.
 */
package jp.co.kintetsudept.app.kintetsudept;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.scan.ScanRawIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The code reaches some resources as a base id plus a digit or a frame index: each number
 * must name the resource pinned to it in public.xml, and each digit image must show its digit's
 * colour.
 */
@RunWith(RobolectricTestRunner.class)
public class NumericResourceIdsTest {
    /** One colour per digit value, the same in every digit image set. */
    private static final int[] DIGIT_COLOURS = {0xFF808080, 0xFFE53935, 0xFFFB8C00, 0xFFFDD835,
            0xFF43A047, 0xFF00ACC1, 0xFF1E88E5, 0xFF8E24AA, 0xFF6D4C41, 0xFF000000};

    /** base id pinned in public.xml, name prefix, count */
    private static final Object[][] RUNS = {
            {2131230823, "akmile_num_blue_", 10},           // MileFragment: R.drawable.akmile_num_blue_0 + digit
            {2131230833, "badge_mile_num_", 10},            // CouponAdapter, TopicsSellAdapter: R.drawable.badge_mile_num_0 + digit
            {2131230852, "mile_total_num_", 10},            // MileFragment: R.drawable.mile_total_num_0 + digit
            {2131231092, "header_bell_g_circle_num_", 10},  // HeaderView: R.drawable.header_bell_g_circle_num_0 + digit
            {2131231182, "login_mile_num_", 10},            // LoginDialogFragment: R.drawable.login_mile_num_0 + digit
            {2131231192, "login_num_", 10},                 // LoginDialogFragment: R.drawable.login_num_0 + digit
            {2131231247, "point_get_num_", 10},             // PointGetAnimationDialog: R.drawable.point_get_num_0 + digit
            {2131231257, "point_get_waku_0", 5},            // PointGetAnimationDialog frames: R.drawable.point_get_waku_00 + frame
    };

    @Test
    public void numericIdsResolveToTheirPinnedResources() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        for (Object[] run : RUNS) {
            int base = (Integer) run[0];
            String prefix = (String) run[1];
            int count = (Integer) run[2];
            // For the first run, i = 3 looks up id 2131230823 + 3 and expects the name
            // akmile_num_blue_3. In the five-frame run the prefix already ends in 0, so the names
            // run from point_get_waku_00 to point_get_waku_04.
            for (int i = 0; i < count; i++) {
                assertEquals(prefix + i, res.getResourceEntryName(base + i));
                // Loaded as bitmaps (Picasso, BitmapDrawable casts), so each must be an image file.
                Bitmap bitmap = BitmapFactory.decodeResource(res, base + i);
                // Only runs of ten are digit sets with colours. DIGIT_COLOURS[i] is the colour for
                // digit i, read at the centre pixel, e.g. (20, 20) in a 40 by 40 image. A resource
                // that cannot be decoded gives a null bitmap and fails here with an exception.
                if (count == 10) {
                    assertEquals(prefix + i, DIGIT_COLOURS[i],
                            bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
                }
            }
        }
        // Ties the generated R constant to the pinned id, so a change in id assignment shows here
        // as well as in the lookups above.
        assertEquals(R.drawable.akmile_num_blue_0, 2131230823);

        // BEEP_SOUND must resolve to the raw resource named beep; type and name are compared
        // together as one string.
        assertEquals("raw/beep", res.getResourceTypeName(ScanRawIds.BEEP_SOUND) + "/"
                + res.getResourceEntryName(ScanRawIds.BEEP_SOUND));
        // BeepPlayer plays it through a file descriptor, so it must be stored uncompressed.
        AssetFileDescriptor sound = res.openRawResourceFd(ScanRawIds.BEEP_SOUND);
        // openRawResourceFd throws for a compressed resource, and a length above zero shows the
        // sound is not empty.
        assertTrue(sound.getLength() > 0);
    }
}
