/*
 * Receives every state the installer posts; exceptions thrown here are ignored.
 */
package com.draronex.appcore.app;

/**
 * 应用下载安装状态监听
 */
public interface IAppDownloadAndInstallListener {
    void onDownloadAndInstallAppStateChanged(AppDownloadAndInstallState state);
}
