package com.draronex.appcore.recyclerview;

/**
 * One tick of the time axis: time in currentTimeMillis milliseconds, showTime the label index in
 * seconds.
 */
public class XText {
    public long time;
    public int showTime;

    public static XText creatXText(long time, int showTime) {
        XText xText = new XText();
        xText.time = time;
        xText.showTime = showTime;
        return xText;
    }
}
