package com.draronex.diagnostic.fs;

import java.io.File;

/**
 * File-system checks shared by the file managers.
 */
public class Utils {
    /**
     * The vendor's secure partition; its "Draronex" folder is the data root when it can be used.
     */
    private static final String SECURE_PARTITION = "/diagnose";
    private static final String SECURE_ROOT = SECURE_PARTITION + "/Draronex";

    /**
     * True when the secure partition is mounted and its data root is a writable folder.
     */
    public static boolean isSecurePartitionValid() {
        File partition = new File(SECURE_PARTITION);
        if (!partition.isDirectory()) {
            return false;
        }
        File root = new File(SECURE_ROOT);
        if (!root.exists() && partition.canWrite()) {
            root.mkdirs();
        }
        return root.isDirectory() && root.canWrite();
    }
}
