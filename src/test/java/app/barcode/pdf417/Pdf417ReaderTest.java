/*
 * Writes a member-style string with ZXing's PDF417Writer, reads it back with Pdf417Reader through
 * QrCodeReaderTest's image helper, and checks that a blank matrix throws NotFoundException.
 */
package app.barcode.pdf417;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static app.qrcode.QrCodeReaderTest.image;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.PDF417Writer;

import org.junit.Test;

public class Pdf417ReaderTest {
    @Test
    public void decodesWhatTheWriterMakesAndReportsBlankAsNotFound() throws Exception {
        String text = "MEMBER-0012345678";
        BitMatrix matrix = new PDF417Writer().encode(text, BarcodeFormat.PDF_417, 400, 160);
        Pdf417Reader reader = new Pdf417Reader();

        assertEquals(text, reader.decode(image(matrix)).getText());
        // A new BitMatrix has all bits unset, so there is no symbol to find.
        assertThrows(NotFoundException.class, () -> reader.decode(image(new BitMatrix(400, 160))));
    }
}
