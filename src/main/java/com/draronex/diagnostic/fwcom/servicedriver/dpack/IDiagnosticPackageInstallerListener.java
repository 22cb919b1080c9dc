/*
 * Two callbacks, one per installer outcome, each given the event arguments for that action.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dpack;

/**
 * Listener of the package installer.
 */
public interface IDiagnosticPackageInstallerListener {
    void onPackageInstallCompleted(DiagnosticPackageInstallerEventArguments eventArgs);

    void onPackageUninstallCompleted(DiagnosticPackageInstallerEventArguments eventArgs);
}
