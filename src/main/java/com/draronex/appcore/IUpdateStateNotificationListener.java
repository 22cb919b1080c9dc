package com.draronex.appcore;

import java.util.List;

/**
 * Receives the update states of remote packages, one at a time or in batches.
 */
public interface IUpdateStateNotificationListener {
    void onUpdateStateNotification(DiagnosticPackageUpdaterManager.RemotePackageState state);

    void onUpdateStatesNotification(List<DiagnosticPackageUpdaterManager.RemotePackageState> states);
}
