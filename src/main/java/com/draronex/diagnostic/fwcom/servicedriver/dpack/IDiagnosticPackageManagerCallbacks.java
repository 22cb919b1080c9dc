/*
 * Callbacks the manager fires. Ready and disconnect bracket the connection, the two query answers
 * come with the whole notification so callers can match its invoke id, and the rest report install
 * and uninstall results.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dpack;

/**
 * Listener of the DiagnosticPackageManager.
 */
public interface IDiagnosticPackageManagerCallbacks {
    void onPMReady();

    void onPMDisconnect();

    void onPMGetPackageInfo(DiagnosticPackageInfo packageInfo, DiagnosticPackageServiceNotification notification);

    void onPMGetPackageTree(DiagnosticPackageMenuNode menuNode, DiagnosticPackageServiceNotification notification);

    /**
     * @param path the archive that was installed
     */
    void onPMInstallCompleted(String path, boolean successed, int errorCode, String errorText);

    /**
     * @param codeNo the package that was uninstalled
     */
    void onPMUninstallCompleted(String codeNo, boolean successed, int errorCode, String errorText);

    /**
     * The batch callbacks receive the raw event arguments and read counts and status from them,
     * rather than getting a success flag.
     */
    void onPMBatchInstallCompleted(DiagnosticPackageInstallerEventArguments args);

    void onPMBatchInstallPreparing(DiagnosticPackageInstallerEventArguments args);

    void onPMBatchInstallProgress(DiagnosticPackageInstallerEventArguments args);
}
