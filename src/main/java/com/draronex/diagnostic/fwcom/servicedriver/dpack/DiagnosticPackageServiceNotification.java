/*
 * The one reply type the package service sends back, with three payload slots. Which slot is
 * filled depends on the call: event arguments for install and uninstall, package info for a
 * single-package query, and the menu tree for a tree query.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dpack;

import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;

/**
 * Answer of the package service: the installer's event, a package's info or the menu tree,
 * depending on the call.
 */
public class DiagnosticPackageServiceNotification extends ServiceInvokeNotification {
    /**
     * The manager reads this for install and uninstall replies and ignores the reply when it is
     * null.
     */
    private DiagnosticPackageInstallerEventArguments eventArguments;
    private DiagnosticPackageInfo packageInfo;
    private DiagnosticPackageMenuNode tree;

    /**
     * Returns an empty reply with all three payload slots null. The sender fills the slot that
     * matches the call.
     */
    public static DiagnosticPackageServiceNotification newInstance() {
        return new DiagnosticPackageServiceNotification();
    }

    public DiagnosticPackageInstallerEventArguments getEventArguments() {
        return eventArguments;
    }

    public void setEventArguments(DiagnosticPackageInstallerEventArguments eventArguments) {
        this.eventArguments = eventArguments;
    }

    public DiagnosticPackageInfo getPackageInfo() {
        return packageInfo;
    }

    public void setPackageInfo(DiagnosticPackageInfo packageInfo) {
        this.packageInfo = packageInfo;
    }

    public DiagnosticPackageMenuNode getTree() {
        return tree;
    }

    public void setTree(DiagnosticPackageMenuNode tree) {
        this.tree = tree;
    }
}
