/*
 * Checks how LineUtils rounds chart axis bounds outward and splits the span into 3, 5 or 7 parts.
 */
package com.draronex.appcore.recyclerview;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LineUtilsTest {

    @Test
    public void axisBoundsRoundOutwardByTheLeadingDigit() {
        assertEquals(8, LineUtils.getMaxValue(7));
        assertEquals(200, LineUtils.getMaxValue(123));
        assertEquals(100, LineUtils.getMinValue(123));
        assertEquals(-200, LineUtils.getMinValue(-100));
    }

    @Test
    public void axisIsSplitIntoTheLargestOfThreeFiveSevenThatDividesTheSpan() {
        assertEquals(7, LineUtils.calculateNumberReal(105, 0));
        // 100 - (-10) = 110 is not divisible by 7 but is by 5. 105 is divisible by 7, giving steps
        // of 105 / 7 = 15.
        assertEquals(5, LineUtils.calculateNumberReal(100, -10));
        assertEquals(15, LineUtils.getAverageReal(105, 0));
        // 11 has no such divisor: the bounds are rounded outward first (20 -> 5)
        assertEquals(5, LineUtils.calculateNumberReal(11, 0));
    }
}
