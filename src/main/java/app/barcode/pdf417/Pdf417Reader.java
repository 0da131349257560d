package app.barcode.pdf417;

import app.barcode.core.BarcodeFormat;
import app.barcode.core.BarcodeReader;
import app.barcode.core.BinaryImage;
import app.barcode.core.ChecksumMismatchException;
import app.barcode.core.DecodeHint;
import app.barcode.core.FormatMismatchException;
import app.barcode.core.Point;
import app.barcode.core.ResultKey;
import app.barcode.core.ScanMissException;
import app.barcode.core.ScanResult;
import app.barcode.pdf417.decoder.ScanDecoder;
import app.barcode.pdf417.scanner.DetectionResult;
import app.barcode.pdf417.scanner.PdfScanner;
import app.image.DecoderResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads a single PDF417 symbol by asking the scanner for one detection and returning the first
 * decoded result.
 */
public final class Pdf417Reader implements BarcodeReader {

    @Override
    public ScanResult decode(BinaryImage image, Map<DecodeHint, ?> hints)
            throws ScanMissException, FormatMismatchException, ChecksumMismatchException {
        ScanResult[] results = decodeAll(image, hints, false);
        // An empty or null result array is reported as ChecksumMismatchException, not
        // ScanMissException.
        if (results == null || results.length == 0 || results[0] == null) {
            throw ChecksumMismatchException.create();
        }
        return results[0];
    }

    /**
     * Each row of corner points from the scanner produces one result; a decode failure in any row
     * throws and drops the whole batch.
     */
    private static ScanResult[] decodeAll(BinaryImage image, Map<DecodeHint, ?> hints, boolean multiple)
            throws ScanMissException, FormatMismatchException, ChecksumMismatchException {
        List<ScanResult> results = new ArrayList<>();
        DetectionResult detectionResult = PdfScanner.scanAll(image, hints, multiple);
        for (Point[] points : detectionResult.getRows()) {
            // points[4] to points[7] bound the codeword area; the width limits come from the
            // distance between outer and inner corners.
            DecoderResult decoderResult = ScanDecoder.decode(detectionResult.getBitMatrix(),
                    points[4], points[5], points[6], points[7],
                    minCodewordWidth(points), maxCodewordWidth(points));
            ScanResult result = new ScanResult(decoderResult.getText(), decoderResult.getRawBytes(),
                    points, BarcodeFormat.PDF_417);
            result.putMetadata(ResultKey.ERROR_CORRECTION_LEVEL, decoderResult.getEcLevel());
            // getOther must hold Pdf417ResultMetadata or null; null just leaves out the extra
            // metadata key.
            Pdf417ResultMetadata metadata = (Pdf417ResultMetadata) decoderResult.getOther();
            if (metadata != null) {
                result.putMetadata(ResultKey.PDF417_EXTRA_METADATA, metadata);
            }
            results.add(result);
        }
        return results.toArray(new ScanResult[results.size()]);
    }

    /**
     * A missing corner counts as width 0, so it never raises the maximum. Right-side distances are
     * scaled by 17/18 with integer division, e.g. 36 becomes 34.
     */
    private static int maxCodewordWidth(Point[] p) {
        return Math.max(
                Math.max(absoluteDifference(p[0], p[4]), absoluteDifference(p[6], p[2]) * 17 / 18),
                Math.max(absoluteDifference(p[1], p[5]), absoluteDifference(p[7], p[3]) * 17 / 18));
    }

    private static int absoluteDifference(Point a, Point b) {
        return (a == null || b == null) ? 0 : (int) Math.abs(a.getX() - b.getX());
    }

    /**
     * Same corner pairs as maxCodewordWidth, taking the smallest distance.
     */
    private static int minCodewordWidth(Point[] p) {
        return Math.min(
                Math.min(minDifference(p[0], p[4]), minDifference(p[6], p[2]) * 17 / 18),
                Math.min(minDifference(p[1], p[5]), minDifference(p[7], p[3]) * 17 / 18));
    }

    /**
     * A missing corner yields Integer.MAX_VALUE instead of 0.
     */
    private static int minDifference(Point a, Point b) {
        return (a == null || b == null) ? Integer.MAX_VALUE : (int) Math.abs(a.getX() - b.getX());
    }

    @Override
    public ScanResult decode(BinaryImage image) throws ScanMissException, FormatMismatchException, ChecksumMismatchException {
        // Null hints means the scanner runs with no decode hints.
        return decode(image, null);
    }

    /**
     * Nothing to clear: this reader keeps no fields between calls.
     */
    @Override
    public void reset() {
    }

}
