package u5;

import app.barcode.core.ChecksumMismatchException;
import app.barcode.core.Point;
import app.image.BitMatrix;

/**
 * Four corners of a symbol region. A missing side is filled with the image edge, and minX, maxX,
 * minY and maxY follow the outermost corners.
 */
final class BoundingBox {

    private BitMatrix image;
    private Point topLeft;
    private Point bottomLeft;
    private Point topRight;
    private Point bottomRight;
    private int minX;
    private int maxX;
    private int minY;
    private int maxY;

    BoundingBox(BitMatrix image, Point topLeft, Point bottomLeft, Point topRight, Point bottomRight)
            throws ChecksumMismatchException {
        // At least one complete side is needed: a top corner, a bottom corner, and a bottom corner
        // for every top corner given.
        if ((topLeft == null && topRight == null) ||
                (bottomLeft == null && bottomRight == null) ||
                (topLeft != null && bottomLeft == null) ||
                (topRight != null && bottomRight == null)) {
            throw ChecksumMismatchException.create();
        }
        initialize(image, topLeft, bottomLeft, topRight, bottomRight);
    }

    /**
     * Shares the source's image and Point objects instead of copying them.
     */
    BoundingBox(BoundingBox boundingBox) {
        initialize(boundingBox.image, boundingBox.topLeft, boundingBox.bottomLeft, boundingBox.topRight, boundingBox.bottomRight);
    }

    private void initialize(BitMatrix image, Point topLeft, Point bottomLeft, Point topRight,
                            Point bottomRight) {
        this.image = image;
        this.topLeft = topLeft;
        this.bottomLeft = bottomLeft;
        this.topRight = topRight;
        this.bottomRight = bottomRight;
        calculateMinMax();
    }

    /**
     * If one box is null, the other instance is returned as it is. Otherwise the left corners and
     * image come from leftBox and the right corners from rightBox.
     */
    static BoundingBox merge(BoundingBox leftBox, BoundingBox rightBox)
            throws ChecksumMismatchException {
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
     * Extends only one side's top and/or bottom and returns a new box.
     */
    BoundingBox addMissingRows(int missingStartRows, int missingEndRows, boolean isLeft)
            throws ChecksumMismatchException {
        Point newTopLeft = topLeft;
        Point newBottomLeft = bottomLeft;
        Point newTopRight = topRight;
        Point newBottomRight = bottomRight;

        if (missingStartRows > 0) {
            Point top = isLeft ? topLeft : topRight;
            // Clamped to row 0. For example, top y 5 with 8 missing rows gives 0.
            int newMinY = (int) top.getY() - missingStartRows;
            if (newMinY < 0) {
                newMinY = 0;
            }
            Point newTop = new Point(top.getX(), newMinY);
            if (isLeft) {
                newTopLeft = newTop;
            } else {
                newTopRight = newTop;
            }
        }

        if (missingEndRows > 0) {
            Point bottom = isLeft ? bottomLeft : bottomRight;
            int newMaxY = (int) bottom.getY() + missingEndRows;
            // Clamped to the last row. For example, bottom y 95 with 10 missing rows in a 100-row
            // image gives 99.
            if (newMaxY >= image.getHeight()) {
                newMaxY = image.getHeight() - 1;
            }
            Point newBottom = new Point(bottom.getX(), newMaxY);
            if (isLeft) {
                newBottomLeft = newBottom;
            } else {
                newBottomRight = newBottom;
            }
        }

        calculateMinMax();
        return new BoundingBox(image, newTopLeft, newBottomLeft, newTopRight, newBottomRight);
    }

    private void calculateMinMax() {
        // A missing left side goes to x 0 and a missing right side to x width-1, e.g. 199 for a
        // 200-pixel image, each keeping the other side's y values.
        if (topLeft == null) {
            topLeft = new Point(0, topRight.getY());
            bottomLeft = new Point(0, bottomRight.getY());
        } else if (topRight == null) {
            topRight = new Point(image.getWidth() - 1, topLeft.getY());
            bottomRight = new Point(image.getWidth() - 1, bottomLeft.getY());
        }

        minX = (int) Math.min(topLeft.getX(), bottomLeft.getX());
        maxX = (int) Math.max(topRight.getX(), bottomRight.getX());
        minY = (int) Math.min(topLeft.getY(), topRight.getY());
        maxY = (int) Math.max(bottomLeft.getY(), bottomRight.getY());
    }

    Point getBottomLeft() {
        return bottomLeft;
    }

    Point getBottomRight() {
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

    Point getTopLeft() {
        return topLeft;
    }

    Point getTopRight() {
        return topRight;
    }

}
