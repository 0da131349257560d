/*
 * Turns a grayscale luminance image into a black-and-white BitMatrix using thresholds that vary by
 * region. getBlackMatrix splits the image into 8x8 blocks. calculateBlackPoints gives each block
 * one black point, then applyThreshold averages a 5x5 window of those points into each block's
 * threshold, which fillBlock applies pixel by pixel. Images under 40 pixels on either side go to
 * the inherited global-histogram binarizer instead, and a successful result is kept in
 * cachedMatrix.
 */
package app.image;

import com.google.zxing.Binarizer;
import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.GlobalHistogramBinarizer;

public final class HybridBinarizer extends GlobalHistogramBinarizer {
    private static final int BLOCK_SIZE = 8;
    /**
     * Shifts by this power stand for multiplying or dividing by BLOCK_SIZE, so the two must stay
     * in step, as must the shift by 6 (divide by 64) in calculateBlackPoints and the & 7 masks in
     * getBlackMatrix.
     */
    private static final int BLOCK_SIZE_POWER = 3;
    /**
     * At 40 pixels a side the block grid is at least 5 blocks each way, which the 5x5 window
     * needs: 40 >> 3 = 5, so clampIndex pins every centre to 2 and the window spans blocks 0 to 4.
     */
    private static final int MINIMUM_DIMENSION = 40;
    private static final int MIN_DYNAMIC_RANGE = 24;
    private BitMatrix cachedMatrix;

    public HybridBinarizer(LuminanceSource source) {
        super(source);
    }

    private static int[][] calculateBlackPoints(byte[] luminances, int subWidth, int subHeight, int width, int height) {
        int[][] blackPoints = new int[subHeight][subWidth];
        for (int y = 0; y < subHeight; y++) {
            // The last block row is pulled back to end at the image edge, overlapping the row
            // above: with height 45, subHeight is 6, and y = 5 gives 40, clamped to 37, so rows 37
            // to 44 are read.
            int yOffset = y << BLOCK_SIZE_POWER;
            if (yOffset > height - BLOCK_SIZE) {
                yOffset = height - BLOCK_SIZE;
            }
            for (int x = 0; x < subWidth; x++) {
                int xOffset = x << BLOCK_SIZE_POWER;
                if (xOffset > width - BLOCK_SIZE) {
                    xOffset = width - BLOCK_SIZE;
                }
                int offset = yOffset * width + xOffset;
                int sum = 0;
                int min = 255;
                int max = 0;
                for (int row = 0; row < BLOCK_SIZE; row++, offset += width) {
                    for (int column = 0; column < BLOCK_SIZE; column++) {
                        int pixel = luminances[offset + column] & 255;
                        sum += pixel;
                        if (pixel < min) {
                            min = pixel;
                        }
                        if (pixel > max) {
                            max = pixel;
                        }
                    }
                    // Past a contrast of 24, min and max stop being tracked; the inner loop leaves
                    // row at 8, so the outer loop ends, and the sum still covers all 64 pixels.
                    if (max - min > MIN_DYNAMIC_RANGE) {
                        // Enough contrast found: only sum up the remaining rows of the block
                        for (row++, offset += width; row < BLOCK_SIZE; row++, offset += width) {
                            for (int column = 0; column < BLOCK_SIZE; column++) {
                                sum += luminances[offset + column] & 255;
                            }
                        }
                    }
                }
                int average = sum >> 6;
                if (max - min <= MIN_DYNAMIC_RANGE) {
                    average = min / 2;
                    if (y > 0 && x > 0) {
                        // Blocks above and to the left are already filled, since blocks are
                        // visited row by row; the left one counts twice, so 100, 100, 100 give
                        // (100 + 200 + 100) / 4 = 100.
                        int neighborAverage = (blackPoints[y - 1][x] + (blackPoints[y][x - 1] * 2) + blackPoints[y - 1][x - 1]) / 4;
                        // A flat block darker than its neighbours, say min 60 against 100, takes
                        // 100 rather than 30.
                        if (min < neighborAverage) {
                            average = neighborAverage;
                        }
                    }
                }
                blackPoints[y][x] = average;
            }
        }
        return blackPoints;
    }

    private static void applyThreshold(byte[] luminances, int subWidth, int subHeight, int width, int height, int[][] blackPoints, BitMatrix bitMatrix) {
        for (int y = 0; y < subHeight; y++) {
            int yOffset = y << BLOCK_SIZE_POWER;
            if (yOffset > height - BLOCK_SIZE) {
                yOffset = height - BLOCK_SIZE;
            }
            for (int x = 0; x < subWidth; x++) {
                int xOffset = x << BLOCK_SIZE_POWER;
                if (xOffset > width - BLOCK_SIZE) {
                    xOffset = width - BLOCK_SIZE;
                }
                // Clamping the centre to [2, size - 3] keeps the window inside the grid: with
                // subWidth 6, x = 0 reads columns 0 to 4 and x = 5 reads 1 to 5.
                int left = clampIndex(x, 2, subWidth - 3);
                int top = clampIndex(y, 2, subHeight - 3);
                int sum = 0;
                for (int z = -2; z <= 2; z++) {
                    int[] blackRow = blackPoints[top + z];
                    sum += blackRow[left - 2] + blackRow[left - 1] + blackRow[left] + blackRow[left + 1] + blackRow[left + 2];
                }
                fillBlock(luminances, xOffset, yOffset, sum / 25, width, bitMatrix);
            }
        }
    }

    private static int clampIndex(int value, int min, int max) {
        return value < min ? min : value > max ? max : value;
    }

    private static void fillBlock(byte[] luminances, int xOffset, int yOffset, int threshold, int stride, BitMatrix bitMatrix) {
        int offset = (yOffset * stride) + xOffset;
        for (int y = 0; y < BLOCK_SIZE; y++) {
            for (int x = 0; x < BLOCK_SIZE; x++) {
                // & 255 turns the signed byte into 0 to 255; pixels at or below the threshold
                // become set bits.
                if ((luminances[offset + x] & 255) <= threshold) {
                    bitMatrix.set(xOffset + x, yOffset + y);
                }
            }
            offset += stride;
        }
    }

    @Override
    public Binarizer createBinarizer(LuminanceSource source) {
        return new HybridBinarizer(source);
    }

    @Override
    public BitMatrix getBlackMatrix() throws NotFoundException {
        if (this.cachedMatrix != null) {
            return this.cachedMatrix;
        }
        LuminanceSource source = getLuminanceSource();
        int width = source.getWidth();
        int height = source.getHeight();
        if (width >= MINIMUM_DIMENSION && height >= MINIMUM_DIMENSION) {
            byte[] luminances = source.getMatrix();
            // Ceiling division by 8: width 45 gives 5 plus one for the remainder, a sixth block
            // column that is clamped later.
            int subWidth = width >> BLOCK_SIZE_POWER;
            if ((width & 7) != 0) {
                subWidth++;
            }
            int subHeight = height >> BLOCK_SIZE_POWER;
            if ((height & 7) != 0) {
                subHeight++;
            }
            BitMatrix bitMatrix = new BitMatrix(width, height);
            applyThreshold(luminances, subWidth, subHeight, width, height, calculateBlackPoints(luminances, subWidth, subHeight, width, height), bitMatrix);
            this.cachedMatrix = bitMatrix;
        } else {
            // If the superclass throws NotFoundException, nothing is cached and the next call
            // tries again.
            this.cachedMatrix = super.getBlackMatrix();
        }
        return this.cachedMatrix;
    }
}
