/*
 * Runs ECUDataManager end to end against a CloudStandIn whose root directory is seeded with ECU
 * files, then checks listing, download, local backups and deletion in one ordered scenario. A
 * single listener turns each manager callback into an object of a distinct class and puts it on
 * the shared events queue. next() then waits for the first object of the class a step expects.
 * Each step relies on the state the earlier ones left, such as the downloaded file that the backup
 * search later finds and deletes.
 */
package com.draronex.appcore.ecudata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draronex.appcore.ApplicationContext;
import com.draronex.appcore.ManagersTestBoot;
import com.draronex.dcloud.models.ECUDataListResult;
import com.draronex.dcloud.models.ListFileParameter;
import com.draronex.dcloud.models.ListFileResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.UserScoreResult;
import com.draronex.diagnostic.download.DownloaderBase;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.peldatix.DiagnosticApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class ECUDataManagerTest {
    private CloudStandIn cloud;
    private ApplicationContext context;
    /**
     * Written by the listener callbacks and drained only by next(); the class of each element says
     * which callback produced it.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

    @After
    public void tearDown() {
        if (context != null) {
            context.stop();
        }
        if (cloud != null) {
            cloud.stop();
        }
    }

    /**
     * Polls in 50 ms slices for up to 15 s and calls ManagersTestBoot.tick between polls. Any
     * event of another class is taken off the queue and dropped, so an expected event that arrives
     * before the one being waited for is lost. Throws an AssertionError naming the class on
     * timeout.
     */
    private <T> T next(Class<T> type) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            Object event = events.poll(50, TimeUnit.MILLISECONDS);
            if (type.isInstance(event)) {
                return type.cast(event);
            }
            ManagersTestBoot.tick();
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Asserts that the request was accepted, waits for the list callback, and checks that the
     * result echoes the requested folder, so a reply for another folder fails the step.
     */
    private ListFileResult list(ECUDataManager manager, String folder) throws Exception {
        ListFileParameter parameter = new ListFileParameter();
        parameter.parent_abs_path = folder;
        assertTrue(manager.listFile(parameter));
        ListFileResult result = next(ListResult.class).value.data;
        assertEquals(folder, result.parent_abs_path);
        return result;
    }

    /**
     * Needed because a StateResult cannot be matched by its generic type at runtime; wrapping
     * gives list replies their own class for next() to match.
     */
    private static class ListResult {
        final StateResult<ListFileResult> value;

        ListResult(StateResult<ListFileResult> value) {
            this.value = value;
        }
    }

    @Test
    public void filesAreListedAndDownloadedAndBackupsListedAndDeleted() throws Exception {
        DiagnosticApplication app = ManagersTestBoot.app();
        cloud = ManagersTestBoot.startCloud(app);
        // Two files sit directly in ECU1 and one sits under ECU1/old, so the listing should show
        // one common prefix and two object summaries.
        ManagersTestBoot.write(new File(cloud.getRoot(), "ecudata/ECU1/engine_a.bin"), "AAAA");
        ManagersTestBoot.write(new File(cloud.getRoot(), "ecudata/ECU1/gearbox.bin"), "GG");
        ManagersTestBoot.write(new File(cloud.getRoot(), "ecudata/ECU1/old/engine_0.bin"), "0");
        context = ManagersTestBoot.startContext(app);
        ManagersTestBoot.login(context, cloud);
        ECUDataManager manager = context.getEcuDataManager();
        // List results become ListResult, backup searches become EcuDataLocalModel, and download
        // notifications become a "code:data" String. A finished download becomes a File, or an
        // Integer error code when it has an error.
        manager.addEventListener(new IECUDataManagerEventListener() {
            @Override
            public void onECUDataListFileCompleted(StateResult<ListFileResult> response) {
                events.add(new ListResult(response));
            }

            @Override
            public void onECUQCDataListFileCompleted(OperatingResult<ECUDataListResult> operatingResult) {
            }

            @Override
            public void onECUDataLocalBackupsCompleted(StateResult<EcuDataLocalModel> response) {
                events.add(response.data);
            }

            @Override
            public void onECUDataUpdateNotificationCompleted(StateResult<String> response) {
            }

            @Override
            public void onECUDataDownloadNotificationCompleted(StateResult<String> response) {
                events.add(response.code + ":" + response.data);
            }

            @Override
            public void onECUDataScoreCompleted(StateResult<UserScoreResult> response) {
            }

            @Override
            public void onECUDataFileDownloadStateChanged(DownloaderBase source, DownloadNotification notification) {
                // Progress states are ignored, so only one event is queued per download.
                if ("END".equals(notification.getState())) {
                    events.add(notification.isHasError() ? Integer.valueOf(notification.getErrorCode())
                            : new File(notification.getTargetPath()));
                }
            }
        });

        // listEcuDataFile
        ListFileResult listed = list(manager, "ECU1");
        assertEquals(1, listed.commonPrefixes.size());
        List<String> keys = new ArrayList<>();
        for (ListFileResult.ObjectSummary item : listed.objectSummaries) {
            keys.add(item.key + (item.localExists ? " local" : ""));
        }
        // Neither key carries the " local" suffix because nothing has been downloaded yet.
        assertEquals("[ECU1/engine_a.bin, ECU1/gearbox.bin]", keys.toString());

        // downloadEcuDataFile: the file lands in the backups root and the download is counted
        DownloadOSSFileParameter download = new DownloadOSSFileParameter();
        download.setKey("ECU1/engine_a.bin");
        download.setShowProgress(true);
        assertTrue(manager.downloadFile(download));
        // The File event has to arrive before the notification String, because next(File) would
        // drop a String that came first.
        File local = next(File.class);
        assertEquals(new File(EcuDataUtils.getBackupsPath(), "engine_a.bin"), local);
        assertEquals("AAAA", new String(java.nio.file.Files.readAllBytes(local.toPath()), "UTF-8"));
        assertEquals("0:ECU1/engine_a.bin", next(String.class));
        // Index 0 is engine_a.bin in this listing, and it is now marked as present locally.
        assertTrue(list(manager, "ECU1").objectSummaries.get(0).localExists);
        download.setKey("ECU1/lost.bin");
        assertTrue(manager.downloadFile(download));
        // A key with no file on the cloud ends with an error notification whose code is 20002.
        assertEquals(Integer.valueOf(20002), next(Integer.class));

        // getEcuDataLocalBackups / delEcuDataLocalBackups
        assertTrue(manager.getEcuDataLocalBackups("", "ENGINE", false));
        EcuDataLocalModel backups = next(EcuDataLocalModel.class);
        assertEquals(1, backups.files.size());
        assertEquals(local.getPath(), backups.files.get(0).filePath);
        assertTrue(manager.delEcuDataLocalBackups(local.getPath()));
        assertFalse(local.exists());
        assertTrue(manager.getEcuDataLocalBackups("", "engine", false));
        assertEquals(0, next(EcuDataLocalModel.class).files.size());
    }
}
