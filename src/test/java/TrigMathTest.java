/*
 * Checks the fixed-point sine and cosine at quarter turns, where 256 is a quarter turn, 1024 a
 * full one and 16384 stands for 1. Negative angles must give the same values as the equal positive
 * turn. Also checks setRotation and setTransform through the values they leave in outputBuffer.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class TrigMathTest {
    @Test
    public void sineAndCosineAtQuarterTurnsAndNegativeAngles() {
        int[] angles = {0, 256, 512, 768, -256, -512, -768};
        // -256 matches 768, and -768 matches 256, so negative angles wrap round the full turn.
        int[] sines = {0, 16384, 0, -16384, -16384, 0, 16384};
        int[] cosines = {16384, 0, -16384, 0, 0, -16384, 0};
        for (int i = 0; i < angles.length; ++i) {
            assertEquals("sin " + angles[i], sines[i], TrigMath.sin(angles[i]));
            assertEquals("cos " + angles[i], cosines[i], TrigMath.cos(angles[i]));
        }
    }

    @Test
    public void setRotationAndSetTransformOnTheirCommentsExamples() {
        // Size 100 and length 50 scale both directions by 25, on top of the table's 16384.
        TrigMath.setRotation(0, 50, 100);
        // Only the first four entries are compared, as copyOf cuts the buffer to that length.
        assertArrayEquals(new int[] {0, -25 * 16384, 0, 25 * 16384}, Arrays.copyOf(TrigMath.outputBuffer, 4));
        // Direction (0, 1) from y2 = 20 to y1 = 100: distance 20, times 1024 per unit.
        TrigMath.setTransform(0, 1, 0, 100, 0, 20);
        assertEquals(0, TrigMath.outputBuffer[0]);
        // 20 units times 1024 per unit is 20480, and the expected 81920 is four times that.
        assertEquals(81920, TrigMath.outputBuffer[1]);
    }
}
