/*
 * Round-trips QR codes through QrCodeReader: QRCodeWriter encodes a text, and image turns the
 * matrix into a grey luminance bitmap through the project's HybridBinarizer. The same bitmap is
 * decoded once with the detector and once with the PURE_BARCODE hint. A blank matrix must give
 * NotFoundException on both paths.
 */
package app.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import app.image.HybridBinarizer;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class QrCodeReaderTest {
    /**
     * PURE_BARCODE tells the reader that the image holds nothing but the code, so it skips finding
     * it.
     */
    private static final Map<DecodeHintType, ?> PURE =
            Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE);

    /** A grey image (black 0, white 255) of the matrix, through the project's HybridBinarizer. */
    public static BinaryBitmap image(BitMatrix matrix) {
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        byte[] pixels = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Pixels are stored row by row at y * width + x; a set module becomes 0 and a
                // clear one 255.
                pixels[y * width + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        return new BinaryBitmap(new HybridBinarizer(
                new PlanarYUVLuminanceSource(pixels, width, height, 0, 0, width, height, false)));
    }

    @Test
    public void decodesWhatTheWriterMakesWithAndWithoutDetector() throws Exception {
        String text = "https://example.test/qr?content=abc123";
        // The code is encoded at 210 by 210, so it is large enough to decode both with and without
        // the detector.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 210, 210);
        QrCodeReader reader = new QrCodeReader();

        assertEquals(text, reader.decode(image(matrix)).getText());
        assertEquals(text, reader.decode(image(matrix), PURE).getText());
    }

    @Test
    public void blankImageIsNotFound() {
        // A new BitMatrix has no bits set, so this image is all white.
        BinaryBitmap blank = image(new BitMatrix(120, 120));
        QrCodeReader reader = new QrCodeReader();

        assertThrows(NotFoundException.class, () -> reader.decode(blank));
        assertThrows(NotFoundException.class, () -> reader.decode(blank, PURE));
    }
}
