package com.draronex.diagnostic.fwcom.log;

/**
 * One queued diagnosis log entry: raw bytes (log) or text (strLog), with its tag and time.
 */
public class LogModel {
    public byte[] log;
    public String strLog;
    public String TAG;
    public String time;
}
