/*
 * Keeps a four-corner region of a BitMatrix together with cached integer pixel bounds. The
 * constructor rejects corner sets that lack a usable top and bottom. calculateMinMax fills a
 * missing side with points on the image's left or right edge, then derives minX, maxX, minY and
 * maxY. merge joins a left and a right box. addMissingRows returns a new box whose top or bottom
 * on one side is pushed outward, clamped to the image.
 */
package u5;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;

final class BoundingBox {

    private BitMatrix image;
    private ResultPoint topLeft;
    private ResultPoint bottomLeft;
    private ResultPoint topRight;
    private ResultPoint bottomRight;
    private int minX;
    private int maxX;
    private int minY;
    private int maxY;

    BoundingBox(BitMatrix image, ResultPoint topLeft, ResultPoint bottomLeft, ResultPoint topRight, ResultPoint bottomRight)
            throws NotFoundException {
        // At least one top and one bottom corner must exist, and a side that has a top must also
        // have a bottom. For example, topLeft with bottomLeft alone passes, while topLeft with
        // only bottomRight throws.
        if ((topLeft == null && topRight == null) ||
                (bottomLeft == null && bottomRight == null) ||
                (topLeft != null && bottomLeft == null) ||
                (topRight != null && bottomRight == null)) {
            throw NotFoundException.getNotFoundInstance();
        }
        initialize(image, topLeft, bottomLeft, topRight, bottomRight);
    }

    /**
     * Shares the source's image and ResultPoint objects instead of copying them.
     */
    BoundingBox(BoundingBox boundingBox) {
        // The source's corners were already filled in by its own initialize, so no corner check is
        // repeated.
        initialize(boundingBox.image, boundingBox.topLeft, boundingBox.bottomLeft, boundingBox.topRight, boundingBox.bottomRight);
    }

    private void initialize(BitMatrix image, ResultPoint topLeft, ResultPoint bottomLeft, ResultPoint topRight,
                            ResultPoint bottomRight) {
        this.image = image;
        this.topLeft = topLeft;
        this.bottomLeft = bottomLeft;
        this.topRight = topRight;
        this.bottomRight = bottomRight;
        calculateMinMax();
    }

    /**
     * A null argument returns the other box itself, not a copy. Otherwise the new box takes its
     * left corners from leftBox and its right corners from rightBox, and the constructor check
     * still applies.
     */
    static BoundingBox merge(BoundingBox leftBox, BoundingBox rightBox)
            throws NotFoundException {
        if (leftBox == null) {
            return rightBox;
        }
        if (rightBox == null) {
            return leftBox;
        }
        return new BoundingBox(leftBox.image, leftBox.topLeft, leftBox.bottomLeft, rightBox.topRight,
                rightBox.bottomRight);
    }

    /**
     * Moves the chosen side's top and/or bottom corner outward by the given row counts and leaves
     * the other side as is; a count of zero or less leaves that corner unchanged. Example: top y 5
     * with 8 missing start rows clamps to 0, and bottom y 98 with 5 missing end rows in a
     * 100-pixel-high image clamps to 99.
     */
    BoundingBox addMissingRows(int missingStartRows, int missingEndRows, boolean isLeft)
            throws NotFoundException {
        ResultPoint newTopLeft = topLeft;
        ResultPoint newBottomLeft = bottomLeft;
        ResultPoint newTopRight = topRight;
        ResultPoint newBottomRight = bottomRight;

        if (missingStartRows > 0) {
            ResultPoint top = isLeft ? topLeft : topRight;
            // The int cast truncates the y coordinate first, so top y 12.7 with 3 missing rows
            // gives row 9.
            int newMinY = (int) top.getY() - missingStartRows;
            if (newMinY < 0) {
                newMinY = 0;
            }
            ResultPoint newTop = new ResultPoint(top.getX(), newMinY);
            if (isLeft) {
                newTopLeft = newTop;
            } else {
                newTopRight = newTop;
            }
        }

        if (missingEndRows > 0) {
            ResultPoint bottom = isLeft ? bottomLeft : bottomRight;
            int newMaxY = (int) bottom.getY() + missingEndRows;
            if (newMaxY >= image.getHeight()) {
                newMaxY = image.getHeight() - 1;
            }
            ResultPoint newBottom = new ResultPoint(bottom.getX(), newMaxY);
            if (isLeft) {
                newBottomLeft = newBottom;
            } else {
                newBottomRight = newBottom;
            }
        }

        calculateMinMax();
        // The result is a new box; this box keeps its own corners.
        return new BoundingBox(image, newTopLeft, newBottomLeft, newTopRight, newBottomRight);
    }

    /**
     * A missing side gets corners at x 0 (left) or width - 1 (right), copying the y values of the
     * existing side. In a 200-wide image with topLeft at (40,10), topRight becomes (199,10). The
     * bounds are then truncated to int, with minX from the left corners, maxX from the right
     * corners, minY from the tops and maxY from the bottoms.
     */
    private void calculateMinMax() {
        if (topLeft == null) {
            topLeft = new ResultPoint(0, topRight.getY());
            bottomLeft = new ResultPoint(0, bottomRight.getY());
        } else if (topRight == null) {
            topRight = new ResultPoint(image.getWidth() - 1, topLeft.getY());
            bottomRight = new ResultPoint(image.getWidth() - 1, bottomLeft.getY());
        }

        minX = (int) Math.min(topLeft.getX(), bottomLeft.getX());
        maxX = (int) Math.max(topRight.getX(), bottomRight.getX());
        minY = (int) Math.min(topLeft.getY(), topRight.getY());
        maxY = (int) Math.max(bottomLeft.getY(), bottomRight.getY());
    }

    ResultPoint getBottomLeft() {
        return bottomLeft;
    }

    ResultPoint getBottomRight() {
        return bottomRight;
    }

    int getMaxX() {
        return maxX;
    }

    int getMaxY() {
        return maxY;
    }

    int getMinX() {
        return minX;
    }

    int getMinY() {
        return minY;
    }

    ResultPoint getTopLeft() {
        return topLeft;
    }

    ResultPoint getTopRight() {
        return topRight;
    }

}
