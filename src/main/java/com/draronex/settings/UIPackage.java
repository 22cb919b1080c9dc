package com.draronex.settings;

import java.io.Serializable;

/**
 * UI package
 * Read from the manifest.json of an installed UI package; path is the package's directory.
 */
public final class UIPackage
        implements Serializable {

    private String versionName;
    /**
     * Installed directory
     */
    private String path;

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
