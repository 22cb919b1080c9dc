/*
 * Upper-case user-data keys, matching how upsertUserData stores keys, plus CrashReport scene tags;
 * setSceneTagAuto uses TAG_RELEASE.
 */
package com.draronex.bugm;

public class BuglyConfiguration {

    public static final String USER_DATA_KEY_SNO     = "SNO";
    public static final String USER_DATA_KEY_MODEL   = "MODEL";
    public static final String USER_DATA_KEY_CULTURE = "CULTURE";

    public static final int TAG_DEBUG   = 144686;
    public static final int TAG_RELEASE = 144687;
}
