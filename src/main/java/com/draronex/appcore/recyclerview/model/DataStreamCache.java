package com.draronex.appcore.recyclerview.model;

import java.math.BigDecimal;

/**
 * What the screen keeps per data stream item: the running max and min of its numeric values, the
 * last raw value, its pgId, and the user's threshold (sillMin..sillMax, set when customValue).
 */
public class DataStreamCache {
    public float max;
    public float min;
    public String realTimeValue;
    public long pdId;
    public boolean isThresholdExceeded;
    public boolean customValue;
    public String sillMin;
    public String sillMax;

    public String getMax() {
        return format(max);
    }

    public String getMin() {
        return format(min);
    }

    // 12.0 gives "12", 12.5 gives "12.5"
    private static String format(float value) {
        if (Float.isInfinite(value) || Float.isNaN(value)) {
            return String.valueOf(value);
        }
        return new BigDecimal(Float.toString(value)).stripTrailingZeros().toPlainString();
    }
}
