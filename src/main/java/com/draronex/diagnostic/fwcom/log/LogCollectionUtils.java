/*
 * Keeps one shared instance that echoes each report to logcat and appends it through a
 * SimpleFileLogger rooted at a fixed folder on external storage. Because addLog is synchronized,
 * the ensureLogFile-then-append pair from different threads runs one caller at a time.
 */
package com.draronex.diagnostic.fwcom.log;

import android.os.Environment;
import android.util.Log;

import java.io.File;

/**
 * Collects error reports of installs and downloads into a daily log file under
 * "<external storage>/Diagnosis/Logs/Collection" (one file per day, named yyMMdd).
 */
public class LogCollectionUtils {
    private static final String TAG = "LogCollectionUtils";
    /**
     * Marked volatile so double-checked locking in getInstance never lets another thread see a
     * partly constructed instance.
     */
    private static volatile LogCollectionUtils instance;

    private final SimpleFileLogger logger;

    private LogCollectionUtils() {
        String repo = Environment.getExternalStorageDirectory().getPath()
                + File.separator + "Diagnosis" + File.separator + "Logs" + File.separator + "Collection";
        logger = new SimpleFileLogger(repo);
    }

    public static LogCollectionUtils getInstance() {
        if (instance == null) {
            synchronized (LogCollectionUtils.class) {
                if (instance == null) {
                    instance = new LogCollectionUtils();
                }
            }
        }
        return instance;
    }

    public synchronized void addLog(String log) {
        // String.valueOf turns a null report into the text "null" for logcat.
        Log.d(TAG, String.valueOf(log));
        // When ensureLogFile reports failure, the line reaches only logcat.
        if (logger.ensureLogFile()) {
            logger.append(log);
        }
    }
}
