/*
 * Decodes PDF417 symbols from a binary bitmap with ZXing. decode asks decodeAll for results and
 * returns the first one. decodeAll runs the detector and handles each detected point set in turn.
 * For each set it estimates minimum and maximum codeword widths from the horizontal distances
 * between paired points. It then passes the bits, four corner points and those widths to
 * PDF417ScanningDecoder, and wraps the output as a Result carrying its error-correction level and
 * any extra PDF417 metadata.
 */
package app.barcode.pdf417;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Reader;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ChecksumException;
import com.google.zxing.Result;
import com.google.zxing.pdf417.decoder.PDF417ScanningDecoder;
import com.google.zxing.pdf417.detector.PDF417DetectorResult;
import com.google.zxing.pdf417.detector.Detector;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.pdf417.PDF417ResultMetadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Pdf417Reader implements Reader {

    @Override
    public Result decode(BinaryBitmap image, Map<DecodeHintType, ?> hints)
            throws ChecksumException, FormatException, NotFoundException {
        Result[] results = decodeAll(image, hints, false);
        // An empty or null result array is reported as NotFoundException, not
        // ChecksumException.
        if (results == null || results.length == 0 || results[0] == null) {
            throw NotFoundException.getNotFoundInstance();
        }
        return results[0];
    }

    private static Result[] decodeAll(BinaryBitmap image, Map<DecodeHintType, ?> hints, boolean multiple)
            throws ChecksumException, FormatException, NotFoundException {
        List<Result> results = new ArrayList<>();
        PDF417DetectorResult detectionResult = Detector.detect(image, hints, multiple);
        // Each point array is indexed 0 to 7; entries 4 to 7 go to the decoder as corners, and the
        // width helpers accept null entries.
        for (ResultPoint[] points : detectionResult.getPoints()) {
            DecoderResult decoderResult = PDF417ScanningDecoder.decode(detectionResult.getBits(),
                    points[4], points[5], points[6], points[7],
                    minCodewordWidth(points), maxCodewordWidth(points));
            Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(),
                    points, BarcodeFormat.PDF_417);
            result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, decoderResult.getECLevel());
            // getOther must hold PDF417ResultMetadata or null; null just leaves out the extra
            // metadata key.
            PDF417ResultMetadata metadata = (PDF417ResultMetadata) decoderResult.getOther();
            if (metadata != null) {
                result.putMetadata(ResultMetadataType.PDF417_EXTRA_METADATA, metadata);
            }
            results.add(result);
        }
        return results.toArray(new Result[results.size()]);
    }

    /**
     * Returns the largest of four x distances between paired points. The 6/2 and 7/3 distances are
     * first scaled by 17/18 in integer math, so 36 becomes 34 and 35 becomes 33. A pair with a
     * null point counts as 0.
     */
    private static int maxCodewordWidth(ResultPoint[] p) {
        return Math.max(
                Math.max(absoluteDifference(p[0], p[4]), absoluteDifference(p[6], p[2]) * 17 / 18),
                Math.max(absoluteDifference(p[1], p[5]), absoluteDifference(p[7], p[3]) * 17 / 18));
    }

    /**
     * Truncates the absolute x gap to int, so x values 10.7 and 3.2 give 7.
     */
    private static int absoluteDifference(ResultPoint a, ResultPoint b) {
        return (a == null || b == null) ? 0 : (int) Math.abs(a.getX() - b.getX());
    }

    /**
     * Returns the smallest of the same four distances, with the same scaling. minDifference
     * returns Integer.MAX_VALUE for a pair with a null point, so that pair does not set the
     * minimum.
     */
    private static int minCodewordWidth(ResultPoint[] p) {
        return Math.min(
                Math.min(minDifference(p[0], p[4]), minDifference(p[6], p[2]) * 17 / 18),
                Math.min(minDifference(p[1], p[5]), minDifference(p[7], p[3]) * 17 / 18));
    }

    private static int minDifference(ResultPoint a, ResultPoint b) {
        return (a == null || b == null) ? Integer.MAX_VALUE : (int) Math.abs(a.getX() - b.getX());
    }

    @Override
    public Result decode(BinaryBitmap image) throws ChecksumException, FormatException, NotFoundException {
        return decode(image, null);
    }

    /**
     * There is no per-decode state to clear.
     */
    @Override
    public void reset() {
    }

}
