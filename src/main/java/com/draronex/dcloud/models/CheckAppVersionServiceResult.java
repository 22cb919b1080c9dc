/*
 * Answer of the app version check, parsed from JSON.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * 应用版本检测结果; Externals name associated applications and their download URLs.
 */
public class CheckAppVersionServiceResult implements Serializable {

    public String PackageName;

    /**
     * This is a boxed Boolean, so it stays null when the JSON leaves it out. Check for null before
     * unboxing.
     */
    public Boolean NeedUpgrade;

    public String Description;

    public String NewVersion;

    public String URL;

    public External[] Externals;

    public static class External implements Serializable {

        public String Key;

        public String Value;
    }
}
