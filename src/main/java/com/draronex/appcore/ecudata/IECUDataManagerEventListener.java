package com.draronex.appcore.ecudata;

import com.draronex.dcloud.models.ECUDataListResult;
import com.draronex.dcloud.models.ListFileResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.UserScoreResult;
import com.draronex.diagnostic.download.DownloaderBase;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;

/**
 * Results of the requests of ECUDataManager, each delivered on the manager's thread (downloads on
 * the downloader's).
 */
public interface IECUDataManagerEventListener {
    void onECUDataListFileCompleted(StateResult<ListFileResult> response);

    void onECUQCDataListFileCompleted(OperatingResult<ECUDataListResult> operatingResult);

    void onECUDataLocalBackupsCompleted(StateResult<EcuDataLocalModel> response);

    void onECUDataUpdateNotificationCompleted(StateResult<String> response);

    /**
     * The server's answer to the download count sent after a file was downloaded. Nothing is
     * shown for it by default.
     */
    default void onECUDataDownloadNotificationCompleted(StateResult<String> response) {
    }

    void onECUDataScoreCompleted(StateResult<UserScoreResult> response);

    void onECUDataFileDownloadStateChanged(DownloaderBase source, DownloadNotification notification);
}
