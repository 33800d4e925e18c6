/*
 * Provides fixed-point trigonometry on a circle of 1024 angle units, with results scaled so that
 * 16384 means 1.0, plus a shared random generator. sin and cos read one half-wave table and negate
 * it for the second half turn. atan2Approx and isqrt feed setRotation and setTransform, which
 * return nothing and write into the static outputBuffer instead. A caller must therefore read the
 * buffer before the next such call overwrites it.
 */
import java.util.Random;

public final class TrigMath {
    /**
     * Shared by every user of this class, such as CubeAnimation, so calls from different places
     * draw from one sequence.
     */
    public static Random random = new Random();
    // Sine over half a turn (a full turn is 1024 units), scaled by 16384.
    public static final short[] sineTable = new short[]{0, 100, 201, 301, 402, 502, 603, 703, 803, 904, 1004, 1105, 1205, 1305, 1405, 1505, 1605, 1705, 1805, 1905, 2005, 2105, 2204, 2304, 2404, 2503, 2602, 2701, 2801, 2900, 2998, 3097, 3196, 3294, 3393, 3491, 3589, 3687, 3785, 3883, 3980, 4078, 4175, 4272, 4369, 4466, 4563, 4659, 4756, 4852, 4948, 5043, 5139, 5234, 5329, 5424, 5519, 5614, 5708, 5802, 5896, 5990, 6083, 6176, 6269, 6362, 6455, 6547, 6639, 6731, 6822, 6914, 7005, 7095, 7186, 7276, 7366, 7456, 7545, 7634, 7723, 7811, 7900, 7988, 8075, 8162, 8249, 8336, 8423, 8509, 8594, 8680, 8765, 8850, 8934, 9018, 9102, 9185, 9268, 9351, 9434, 9516, 9597, 9679, 9759, 9840, 9920, 10000, 10079, 10159, 10237, 10315, 10393, 10471, 10548, 10625, 10701, 10777, 10853, 10928, 11002, 11077, 11150, 11224, 11297, 11370, 11442, 11513, 11585, 11656, 11726, 11796, 11866, 11935, 12003, 12072, 12139, 12207, 12273, 12340, 12406, 12471, 12536, 12600, 12665, 12728, 12791, 12854, 12916, 12977, 13038, 13099, 13159, 13219, 13278, 13337, 13395, 13452, 13510, 13566, 13622, 13678, 13733, 13788, 13842, 13895, 13948, 14001, 14053, 14104, 14155, 14205, 14255, 14304, 14353, 14401, 14449, 14496, 14543, 14589, 14634, 14679, 14723, 14767, 14810, 14853, 14895, 14937, 14978, 15018, 15058, 15098, 15136, 15175, 15212, 15249, 15286, 15322, 15357, 15392, 15426, 15459, 15492, 15525, 15557, 15588, 15618, 15649, 15678, 15707, 15735, 15763, 15790, 15817, 15842, 15868, 15892, 15917, 15940, 15963, 15985, 16007, 16028, 16049, 16069, 16088, 16107, 16125, 16142, 16159, 16175, 16191, 16206, 16221, 16234, 16248, 16260, 16272, 16284, 16294, 16305, 16314, 16323, 16331, 16339, 16346, 16353, 16359, 16364, 16368, 16372, 16376, 16379, 16381, 16382, 16383, 16384, 16383, 16382, 16381, 16379, 16376, 16372, 16368, 16364, 16359, 16353, 16346, 16339, 16331, 16323, 16314, 16305, 16294, 16284, 16272, 16260, 16248, 16234, 16221, 16206, 16191, 16175, 16159, 16142, 16125, 16107, 16088, 16069, 16049, 16028, 16007, 15985, 15963, 15940, 15917, 15892, 15868, 15842, 15817, 15790, 15763, 15735, 15707, 15678, 15649, 15618, 15588, 15557, 15525, 15492, 15459, 15426, 15392, 15357, 15322, 15286, 15249, 15212, 15175, 15136, 15098, 15058, 15018, 14978, 14937, 14895, 14853, 14810, 14767, 14723, 14679, 14634, 14589, 14543, 14496, 14449, 14401, 14353, 14304, 14255, 14205, 14155, 14104, 14053, 14001, 13948, 13895, 13842, 13788, 13733, 13678, 13622, 13566, 13510, 13452, 13395, 13337, 13278, 13219, 13159, 13099, 13038, 12977, 12916, 12854, 12791, 12728, 12665, 12600, 12536, 12471, 12406, 12340, 12273, 12207, 12139, 12072, 12003, 11935, 11866, 11796, 11726, 11656, 11585, 11513, 11442, 11370, 11297, 11224, 11150, 11077, 11002, 10928, 10853, 10777, 10701, 10625, 10548, 10471, 10393, 10315, 10237, 10159, 10079, 10000, 9920, 9840, 9759, 9679, 9597, 9516, 9434, 9351, 9268, 9185, 9102, 9018, 8934, 8850, 8765, 8680, 8594, 8509, 8423, 8336, 8249, 8162, 8075, 7988, 7900, 7811, 7723, 7634, 7545, 7456, 7366, 7276, 7186, 7095, 7005, 6914, 6822, 6731, 6639, 6547, 6455, 6362, 6269, 6176, 6083, 5990, 5896, 5802, 5708, 5614, 5519, 5424, 5329, 5234, 5139, 5043, 4948, 4852, 4756, 4659, 4563, 4466, 4369, 4272, 4175, 4078, 3980, 3883, 3785, 3687, 3589, 3491, 3393, 3294, 3196, 3097, 2998, 2900, 2801, 2701, 2602, 2503, 2404, 2304, 2204, 2105, 2005, 1905, 1805, 1705, 1605, 1505, 1405, 1305, 1205, 1105, 1004, 904, 803, 703, 603, 502, 402, 301, 201, 100};
    /**
     * setRotation writes slots 0 to 3 and setTransform writes slots 0 and 1; the other slots are
     * not written here.
     */
    public static int[] outputBuffer = new int[8];

    public static final void seedRandom() {
        random.setSeed(0xBC614E);
    }

    /**
     * Negates negative values. Integer.MIN_VALUE negates to itself, so that one input stays
     * negative.
     */
    public static final int nextPositiveRandom() {
        int value;
        if ((value = random.nextInt()) < 0) {
            value = -value;
        }
        return value;
    }

    public static final int nextRandom() {
        return random.nextInt();
    }

    /**
     * Masking with 0x3FF wraps any angle, negatives included: -256 masks to 768, which gives
     * -sineTable[256] = -16384.
     */
    public static final int sin(int angle) {
        int index;
        if ((index = angle & 0x3FF) < 512) {
            return sineTable[index];
        }
        return -sineTable[index - 512];
    }

    /**
     * A quarter-turn shift turns sine into cosine: angle 0 becomes index 256, which gives 16384.
     */
    public static final int cos(int angle) {
        int index;
        if ((index = (angle + 256) & 0x3FF) < 512) {
            return sineTable[index];
        }
        return -sineTable[index - 512];
    }

    // Approximates atan2(y, x) in the same 1024-per-turn angle units as the sine table.
    private static int atan2Approx(int y, int x) {
        int lowerOffset = 77210;
        int absY = y;
        if (y < 0) {
            absY = -absY;
        }
        int ratio;
        int offset;
        if (x >= 0) {
            int divisor;
            // x + |y| is 0 here only when x and y are both 0. Raising it to 1 avoids division by
            // zero and gives ratio 0.
            if ((divisor = x + absY) == 0) {
                ++divisor;
            }
            // For x >= 0, ratio is (x - |y|) / (x + |y|) scaled by 32769, so it lies between
            // -32769 and 32769. The left half-plane uses (x + |y|) / (|y| - x) with the other
            // offset instead.
            ratio = (x - absY) * 32769 / divisor;
            offset = 25736;
        } else {
            int divisor;
            if ((divisor = absY - x) == 0) {
                ++divisor;
            }
            ratio = (x + absY) * 32769 / divisor;
            offset = lowerOffset;
        }
        int ratioSquared = ratio * ratio >> 15;
        // A cubic in ratio plus the offset gives the angle, and multiplying by 326 then shifting
        // by 16 brings it to 1024 units. Tracing (x 0, y 1): ratio is -32769, the sum is 51473,
        // and 51473 * 326 >> 16 = 256, a quarter turn.
        int angle = (offset + ((6432 * (ratioSquared * ratio >> 15) >> 15) - (32169 * ratio >> 15))) * 326 >> 16;
        // Negative y mirrors the angle below the x axis.
        if (y < 0) {
            return -angle;
        }
        return angle;
    }

    /**
     * Integer square root, built one bit at a time from 2^15 down. trial is (2 * root + bit) <<
     * shift, which equals (root + bit)^2 - root^2, so a bit is kept whenever the remaining value
     * still covers that growth. isqrt(100) is 10, and negative inputs give 0.
     */
    private static int isqrt(int value) {
        int bit = 32768;
        int shift = 15;
        int root = 0;
        do {
            int trial = (root << 1) + bit << shift;
            if (value >= trial) {
                root += bit;
                value -= trial;
            }
            --shift;
        } while ((bit >>= 1) != 0);
        return root;
    }

    // Stores the reversed and the plain direction of (x, y), each scaled by half the gap
    // between size and the length of (x, y).
    public static void setRotation(int x, int y, int size) {
        int lengthSquared = x * x + y * y;
        int angle = TrigMath.atan2Approx(y, x);
        // (size + size) >> 1 gives size back whenever 2 * size fits in an int.
        int span = size + size >> 1;
        int length = TrigMath.isqrt(lengthSquared);
        // Half the gap, rounded up. With x 3, y 4 and size 9, length is 5 and (9 - 5 + 1) >> 1 =
        // 2, so the outputs are 2 times the 16384-scaled cos and sin.
        int backScale = span - length + 1 >> 1;
        int frontScale = span - length + 1 >> 1;
        // Adding 512, half a turn, reverses the direction for slots 0 and 1.
        outputBuffer[0] = backScale * TrigMath.cos(angle + 512);
        outputBuffer[1] = backScale * TrigMath.sin(angle + 512);
        outputBuffer[2] = frontScale * TrigMath.cos(angle);
        outputBuffer[3] = frontScale * TrigMath.sin(angle);
    }

    // Projects the vector from (x2, y2) to (x1, y1) onto the direction (dirX, dirY).
    public static final void setTransform(int dirX, int dirY, int x1, int y1, int x2, int y2) {
        int angle = TrigMath.atan2Approx(dirY, dirX);
        // A quarter-scale unit vector, in which 4096 stands for 1.0.
        int unitX = TrigMath.cos(angle) >> 2;
        int unitY = TrigMath.sin(angle) >> 2;
        // Each dot product is shifted right by 14, which with the 4096 unit leaves a quarter of
        // the true projected length. Tracing direction (0, 1) from (0, 20) to (0, 100): unitY is
        // 4096 and distance is 25 - 5 = 20, so slot 1 gets 20 * 4096 = 81920 and slot 0 gets 0.
        int distance = (x1 * unitX >> 14) + (y1 * unitY >> 14) - ((x2 * unitX >> 14) + (y2 * unitY >> 14));
        outputBuffer[0] = distance * unitX;
        outputBuffer[1] = distance * unitY;
    }
}
