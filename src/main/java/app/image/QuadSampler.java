/*
 * Defines how a bit grid is sampled from a four-cornered area of a ZXing BitMatrix. warpQuad maps
 * four destination corners onto four source corners, warpQuadWith takes a ready
 * PerspectiveTransform, and both take the result's width and height and may throw
 * NotFoundException. clampPoints lets a subclass accept sampled coordinates that fall one pixel
 * past the image edge. getInstance returns a ZXing GridSampler, not a QuadSampler.
 */
package app.image;

import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DefaultGridSampler;
import com.google.zxing.common.GridSampler;
import com.google.zxing.common.PerspectiveTransform;

public abstract class QuadSampler {

    /**
     * Shared default returned by getInstance; every caller gets this same DefaultGridSampler.
     */
    private static GridSampler instance = new DefaultGridSampler();

    public static GridSampler getInstance() {
        return instance;
    }

    // Moves points lying one pixel outside the image onto its border. Each pass stops
    // as soon as a point needs no adjustment, scanning once from the start and once from the end.
    protected static void clampPoints(BitMatrix bitMatrix, float[] points) throws NotFoundException {
        int width = bitMatrix.getWidth();
        int height = bitMatrix.getHeight();
        boolean nudged = true;
        // Points are x,y pairs, so points.length must be even or points[i + 1] runs out of bounds.
        for (int i = 0; i < points.length && nudged; i += 2) {
            // The cast truncates toward zero. For example, -0.5 becomes 0 and passes unchanged,
            // -1.5 becomes -1 and is clamped to 0, and -2.0 throws.
            int x = (int) points[i];
            int y = (int) points[i + 1];
            // A point more than one pixel outside the image is rejected instead of clamped.
            if (x < -1 || x > width || y < -1 || y > height) {
                throw NotFoundException.getNotFoundInstance();
            }
            if (x == -1) {
                points[i] = 0.0f;
                nudged = true;
            } else if (x == width) {
                // width - 1 is the last valid column; with width 100, an x of 100 becomes 99.
                points[i] = width - 1;
                nudged = true;
            } else {
                nudged = false;
            }
            // A clamped y keeps the scan going even when x needed no change.
            if (y == -1) {
                points[i + 1] = 0.0f;
                nudged = true;
            } else if (y == height) {
                points[i + 1] = height - 1;
                nudged = true;
            }
        }
        // The backward pass reaches points at the far end of the array that the forward pass
        // stopped before.
        boolean nudgedBackward = true;
        for (int i = points.length - 2; i >= 0 && nudgedBackward; i -= 2) {
            int x = (int) points[i];
            int y = (int) points[i + 1];
            if (x < -1 || x > width || y < -1 || y > height) {
                throw NotFoundException.getNotFoundInstance();
            }
            if (x == -1) {
                points[i] = 0.0f;
                nudgedBackward = true;
            } else if (x == width) {
                points[i] = width - 1;
                nudgedBackward = true;
            } else {
                nudgedBackward = false;
            }
            if (y == -1) {
                points[i + 1] = 0.0f;
                nudgedBackward = true;
            } else if (y == height) {
                points[i + 1] = height - 1;
                nudgedBackward = true;
            }
        }
    }

    public abstract BitMatrix warpQuad(BitMatrix image, int width, int height, float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3, float sourceX0, float sourceY0, float sourceX1, float sourceY1, float sourceX2, float sourceY2, float sourceX3, float sourceY3) throws NotFoundException;

    public abstract BitMatrix warpQuadWith(BitMatrix image, int width, int height, PerspectiveTransform transform) throws NotFoundException;
}
