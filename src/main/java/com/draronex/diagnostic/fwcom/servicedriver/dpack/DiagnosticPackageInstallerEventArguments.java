/*
 * An event record the installer emits for each install or uninstall step. All fields are set once
 * through the constructor, and userState is the only one that can change afterwards. The manager
 * reads category and actionStatus to route an event to a callback, and action to tell a batch
 * uninstall from a single one.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dpack;

/**
 * An event of the package installer. action is "Install", "Uninstall" or "UninstallBatch";
 * category tells the kind of install ("INSTALL_NORMAL", "INSTALL_LOCAL" for an archive, or
 * "INSTALL_UDISK", "INSTALL_COMPATIBLE" for a folder copy, whose actionStatus goes PREPARING,
 * PROGRESS, COMPLETED); uri is the archive or folder; total, success and failed count packages.
 */
public class DiagnosticPackageInstallerEventArguments {
    private String action;
    private String category;
    private String uri;
    private String packageId;
    private DiagnosticPackageInfo packageInfo;
    /**
     * The error code and text carried inside the event. The manager passes the notification's own
     * error code and text to its callbacks instead of these.
     */
    private int errorCode;
    private String errorText;
    private String userState;
    /**
     * total is the number of packages the action covers; success and failed count how many of them
     * ended each way. The manager treats success greater than 0 as a successful archive install.
     */
    private int total;
    private String text;
    private String actionStatus;
    private int success;
    private int failed;

    /**
     * The thirteen values are assigned positionally, so callers must keep this exact order.
     * Neighbouring parameters of the same type, such as uri and packageId or success and failed,
     * still compile if swapped.
     */
    public DiagnosticPackageInstallerEventArguments(String action, String category, String uri, String packageId,
                                                    DiagnosticPackageInfo packageInfo, int errorCode, String errorText,
                                                    String userState, int total, String text, String actionStatus,
                                                    int success, int failed) {
        this.action = action;
        this.category = category;
        this.uri = uri;
        this.packageId = packageId;
        this.packageInfo = packageInfo;
        this.errorCode = errorCode;
        this.errorText = errorText;
        this.userState = userState;
        this.total = total;
        this.text = text;
        this.actionStatus = actionStatus;
        this.success = success;
        this.failed = failed;
    }

    public String getAction() {
        return action;
    }

    public String getCategory() {
        return category;
    }

    public String getUri() {
        return uri;
    }

    public String getPackageId() {
        return packageId;
    }

    public DiagnosticPackageInfo getPackageInfo() {
        return packageInfo;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorText() {
        return errorText;
    }

    public String getUserState() {
        return userState;
    }

    public int getTotal() {
        return total;
    }

    public String getText() {
        return text;
    }

    public String getActionStatus() {
        return actionStatus;
    }

    public int getSuccess() {
        return success;
    }

    public int getFailed() {
        return failed;
    }

    /**
     * The only setter, so userState can be attached after the event has been built.
     */
    public void setUserState(String userState) {
        this.userState = userState;
    }
}
