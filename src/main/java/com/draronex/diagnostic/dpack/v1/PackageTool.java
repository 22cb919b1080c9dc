package com.draronex.diagnostic.dpack.v1;

import android.util.Log;

/**
 * The per-device licence of SchemaV1 packages (license.dat in the version folder). Licences are
 * issued by the maker for activated devices; this build issues none, so both calls refuse and
 * the installer treats the package as one whose licence failed.
 */
public class PackageTool {
    private static final String TAG = "PackageTool";

    /**
     * Writes no licence; always false.
     */
    public static boolean GenerateLicense(String versionDir, String serialNo) {
        Log.w(TAG, "no licence can be issued for " + versionDir);
        return false;
    }

    /**
     * Accepts no licence; always false.
     */
    public static boolean ValidateLicense(String versionDir, String serialNo) {
        return false;
    }
}
