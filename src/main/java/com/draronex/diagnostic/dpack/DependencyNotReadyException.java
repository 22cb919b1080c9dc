package com.draronex.diagnostic.dpack;

import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

import java.util.List;

/**
 * A package could not be installed because packages it depends on are not installed.
 */
public class DependencyNotReadyException extends Exception {
    private final List<String> notReadyDependencies;
    private final DiagnosticPackageInfo packageInfo;

    public DependencyNotReadyException(String message, List<String> notReadyDependencies, DiagnosticPackageInfo packageInfo) {
        super(message);
        this.notReadyDependencies = notReadyDependencies;
        this.packageInfo = packageInfo;
    }

    /**
     * The ids of the missing packages.
     */
    public List<String> getNotReadyDependencies() {
        return notReadyDependencies;
    }

    /**
     * The package that was to be installed.
     */
    public DiagnosticPackageInfo getPackageInfo() {
        return packageInfo;
    }
}
