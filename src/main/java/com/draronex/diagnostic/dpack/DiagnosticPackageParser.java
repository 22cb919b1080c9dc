package com.draronex.diagnostic.dpack;

import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.ApplicationManifest;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

/**
 * Base of the parsers that read an installed package folder, per package schema.
 */
public abstract class DiagnosticPackageParser {
    private final String installPath;
    private final String model;
    private final String culture;

    /**
     * @param installPath the package folder
     * @param model       the device model (picks the package icon)
     * @param culture     the culture whose texts are wanted
     */
    protected DiagnosticPackageParser(String installPath, String model, String culture) {
        this.installPath = installPath;
        this.model = model;
        this.culture = culture;
    }

    public String getInstallPath() {
        return installPath;
    }

    public String getModel() {
        return model;
    }

    public String getCuture() {
        return culture;
    }

    /**
     * The culture name in its usual spelling (see MiscUtils.fixCulture).
     */
    protected String fixCulture(String value) {
        return MiscUtils.fixCulture(value);
    }

    public abstract ApplicationManifest getManifest();

    /**
     * The package's info; null when the folder holds no valid package.
     */
    public abstract DiagnosticPackageInfo getPackageInfo();
}
